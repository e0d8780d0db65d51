/*
 * Builds PCD input from a text header plus a data part, as ascii, binary and binary_compressed
 * bodies, and checks what PcdParser returns, including null for headers it cannot use. header()
 * writes a one-row header whose WIDTH is the declared point count, and le() fills a little-endian
 * buffer. parse() joins all parts into one stream.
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
class PcdParserTest {

    private fun header(fields: String, size: String, type: String, points: Int, data: String) =
        "FIELDS $fields\nSIZE $size\nTYPE $type\nWIDTH $points\nHEIGHT 1\nDATA $data\n".toByteArray()

    private fun le(capacity: Int, fill: ByteBuffer.() -> Unit) =
        ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    private fun parse(vararg parts: ByteArray) = PcdParser.parse(parts.reduce(ByteArray::plus).inputStream())

    @Test
    fun asciiReadsEachColourLayoutAndSkipsBadRows() {
        // The float whose bits are 0x00FF8000 packs red 255, green 128 and blue 0 into a single
        // rgb field.
        val orange = Float.fromBits(0x00FF8000)
        // The text row and the blank line give no point, so two of the three declared points
        // remain. minX and maxZ come from those two.
        val pc = parse(header("x y z rgb", "4 4 4 4", "F F F F", 3, "ascii"), "1 2 3 $orange\nbad row here x\n\n-1 0 5 $orange\n".toByteArray())!!
        // Three declared, two written.
        assertEquals(2, pc.pointCount)
        assertArrayEquals(floatArrayOf(1f, 2f, 3f, -1f, 0f, 5f), pc.floats(), 0f)
        assertArrayEquals(floatArrayOf(1f, 128 / 255f, 0f, 1f, 128 / 255f, 0f), pc.floats(true), 1e-6f)
        assertEquals(-1f, pc.minX); assertEquals(5f, pc.maxZ)
        // Separate byte channels: 255 becomes 1, 0 stays 0, and 51 becomes 0.2.
        val bytes = parse(header("x y z r g b", "4 4 4 1 1 1", "F F F U U U", 1, "ascii"), "1 2 3 255 0 51\n".toByteArray())!!
        assertArrayEquals(floatArrayOf(1f, 0f, 0.2f), bytes.floats(true), 1e-6f)
        // 4294934528 is 0xFFFF8000, the same red 255, green 128, blue 0 with 255 in the top byte.
        val integer = parse(header("x y z rgba", "4 4 4 4", "F F F U", 1, "ascii"), "1 2 3 4294934528\n".toByteArray())!!
        assertArrayEquals(floatArrayOf(1f, 128 / 255f, 0f), integer.floats(true), 1e-6f)
    }

    @Test
    fun binaryScalesByteColoursAndKeepsOnlyWholeRecords() {
        // One whole 15-byte record (three floats and three bytes) and 10 bytes of a second. The
        // partial record gives no point.
        val data = le(15 + 10) {
            putFloat(1f); putFloat(2f); putFloat(3f); put(255.toByte()); put(0); put(51)
            putFloat(9f); putFloat(9f) // second record cut short
        }
        val pc = parse(header("x y z r g b", "4 4 4 1 1 1", "F F F U U U", 2, "binary"), data)!!
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), pc.floats(), 0f)
        assertArrayEquals(floatArrayOf(1f, 0f, 0.2f), pc.floats(true), 1e-6f)
    }

    @Test
    fun binaryCompressedDecodesBothLzfBlocks() {
        // Block B: x y z of two points as one literal run (control byte 23 = 24 bytes).
        val xyz = le(24) { floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f).forEach { putFloat(it) } }
        // An LZF control byte below 32 starts a literal run of control + 1 bytes. In blockA, 2
        // copies 3 bytes. Then 0x20 has length bits 1, giving 1 + 2 = 3 bytes, and with the next
        // byte 2 a distance of 2 + 1 = 3.
        val blockB = byteArrayOf(23) + xyz
        // Block A: r g b of both points, a 3-byte literal and a back-reference of length 3, distance 3.
        val blockA = byteArrayOf(2, 10, 20, 30, 0x20, 2)
        // The two compressed lengths come in the order the blocks follow, then the two decoded
        // lengths: 24 for the coordinates and 6 for the colours.
        val sizes = le(16) { putInt(blockB.size); putInt(blockA.size); putInt(24); putInt(6) }
        val pc = parse(header("x y z r g b", "4 4 4 1 1 1", "F F F U U U", 2, "binary_compressed"), sizes, blockB, blockA)!!
        assertArrayEquals(floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f), pc.floats(), 0f)
        // The back-reference repeats 10 20 30, so both points get the same colour.
        assertArrayEquals(floatArrayOf(10f, 20f, 30f, 10f, 20f, 30f).map { it / 255f }.toFloatArray(), pc.floats(true), 1e-6f)
    }

    @Test
    fun invalidHeadersGiveNull() {
        // A header without SIZE, TYPE and DATA, fields without x y z, and an unknown DATA kind
        // must each give null.
        assertNull(parse("FIELDS x y z\nWIDTH 1\nHEIGHT 1\n1 2 3\n".toByteArray()))
        assertNull(parse(header("a b c", "4 4 4", "F F F", 1, "ascii"), "1 2 3\n".toByteArray()))
        assertNull(parse(header("x y z", "4 4 4", "F F F", 1, "packed"), "1 2 3\n".toByteArray()))
    }
}
