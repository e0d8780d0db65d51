/*
 * Feeds hand-built LAS bytes and OBJ text to LasParser and ObjParser. Checks the points, colours
 * and counts they return, and the inputs for which they return null.
 */
package com.gx.wsclient.pcdviewer.parser

import com.gx.wsclient.pcdviewer.floats
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class LasObjTest {

    @Test
    fun lasAppliesScaleAndOffsetAndReadsOnlyWholeRecords() {
        // Format 2, 26-byte records, point data at 230; two points declared, the second cut short.
        val data = ByteBuffer.allocate(230 + 26 + 10).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("LASF".toByteArray())
            // At offset 94: header size 227, point data at 230, no variable-length records, point
            // format 2, 26-byte records and two points. At 131: x, y, z scales of 0.01 and offsets
            // 100, 200 and 0.
            position(94); putShort(227); putInt(230); putInt(0); put(2); putShort(26); putInt(2)
            position(131); putDouble(0.01); putDouble(0.01); putDouble(0.01); putDouble(100.0); putDouble(200.0); putDouble(0.0)
            // x = 12345 * 0.01 + 100 = 223.45, y = -100 * 0.01 + 200 = 199, z = 50 * 0.01 + 0 =
            // 0.5.
            position(230); putInt(12345); putInt(-100); putInt(50)
            // The 16-bit colours sit 20 bytes into the record: -1 read unsigned is 65535, giving
            // 1, and 13107 / 65535 = 0.2. The second record would need bytes 256 to 282, but only
            // 10 follow, so it gives no point.
            position(250); putShort(-1); putShort(0); putShort(13107)
        }.array()
        val pc = LasParser.parse(data.inputStream())!!
        assertArrayEquals(floatArrayOf(223.45f, 199f, 0.5f), pc.floats(), 1e-4f)
        assertArrayEquals(floatArrayOf(1f, 0f, 0.2f), pc.floats(true), 1e-6f)
        assertEquals(1, pc.pointCount)
    }

    @Test
    fun lasRejectsShortFilesAndOtherSignatures() {
        // 100 bytes are shorter than the header. The second input is long enough, but its
        // signature is not LASF.
        assertNull(LasParser.parse(ByteArray(100).inputStream()))
        assertNull(LasParser.parse(("LASX" + " ".repeat(300)).byteInputStream()))
    }

    @Test
    fun objReadsVerticesWithByteOrUnitColours() {
        // Only v lines that parse become points. Comments and the vn, vt and f lines are skipped,
        // and v x y z does not parse. 255 128 0 is divided by 255, while 0.5 0.25 1 is kept as
        // given.
        val pc = ObjParser.parse("# cloud\nv 1 2 3 255 128 0\nvn 0 0 1\nvt 0 0\nv 4 5 6 0.5 0.25 1\nv x y z\nv 7 8 9\nf 1 2\n".byteInputStream())!!
        assertEquals(3, pc.pointCount)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f), pc.floats(), 0f)
        // A vertex without a colour is white.
        assertArrayEquals(floatArrayOf(1f, 128 / 255f, 0f, 0.5f, 0.25f, 1f, 1f, 1f, 1f), pc.floats(true), 1e-6f)
    }

    @Test
    fun objWithoutVerticesGivesNull() {
        assertNull(ObjParser.parse("# nothing\nvn 0 0 1\n".byteInputStream()))
    }
}
