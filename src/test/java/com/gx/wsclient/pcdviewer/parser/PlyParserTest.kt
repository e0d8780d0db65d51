/*
 * Checks PlyParser on ascii and binary PLY bodies built from a header string plus optional raw
 * bytes. Covers colour scaling by property type, the declared vertex count, both byte orders, and
 * the headers it refuses.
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
class PlyParserTest {

    private fun parse(text: String, binary: ByteArray = ByteArray(0)) = PlyParser.parse((text.toByteArray() + binary).inputStream())

    @Test
    fun asciiScalesByteColoursAndClampsFloatOnes() {
        // The first header line ends in \r\n. uchar 255 and 128 are divided by 255, and the float
        // blue 1.5 is clamped to 1. The row that does not parse is dropped, and the face row after
        // the vertices adds no point.
        val pc = parse(
            "ply\r\nformat ascii 1.0\nelement vertex 3\nproperty float x\nproperty float y\nproperty float z\n" +
                "property uchar red\nproperty uchar green\nproperty float blue\nelement face 1\nproperty list uchar int vertex_indices\n" +
                "end_header\n1 2 3 255 128 1.5\nnot a vertex\n4 5 6 0 51 0.25\n3 0 1 2\n"
        )!!
        assertArrayEquals(floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f), pc.floats(), 0f)
        assertArrayEquals(floatArrayOf(1f, 128 / 255f, 1f, 0f, 0.2f, 0.25f), pc.floats(true), 1e-6f)
        assertEquals(6f, pc.maxZ)
        // Three declared, two written.
        assertEquals(2, pc.pointCount)
    }

    @Test
    fun binaryReadsBothByteOrdersWithShortColoursOfEitherName() {
        for (order in listOf(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN)) {
            val name = if (order == ByteOrder.LITTLE_ENDIAN) "binary_little_endian" else "binary_big_endian"
            // Each record is 26 bytes: double x, float y, float z, int flags, and three 16-bit
            // colours. flags is read past and does not reach the output.
            val data = ByteBuffer.allocate(2 * 26).order(order).apply {
                // Colours read as unsigned 16-bit: -1 is 65535, giving 1, and 13107 gives 0.2.
                // ushort, uint16 and int16 all load the same way here.
                putDouble(1.5); putFloat(-2f); putFloat(3f); putInt(7); putShort(-1); putShort(0); putShort(13107)
                putDouble(0.0); putFloat(0f); putFloat(0f); putInt(7); putShort(0); putShort(-1); putShort(0)
            }.array()
            val pc = parse(
                "ply\nformat $name 1.0\nelement vertex 2\nproperty double x\nproperty float y\nproperty float z\n" +
                    "property int flags\nproperty ushort red\nproperty uint16 green\nproperty int16 blue\nend_header\n", data
            )!!
            assertArrayEquals(name, floatArrayOf(1.5f, -2f, 3f, 0f, 0f, 0f), pc.floats(), 0f)
            assertArrayEquals(name, floatArrayOf(1f, 0f, 0.2f, 0f, 1f, 0f), pc.floats(true), 1e-6f)
        }
    }

    @Test
    fun invalidHeadersGiveNull() {
        // A header without end_header, and one without a z property, both give null.
        assertNull(parse("ply\nformat ascii 1.0\nelement vertex 1\nproperty float x\nproperty float y\nproperty float z\n1 2 3\n"))
        assertNull(parse("ply\nformat ascii 1.0\nelement vertex 1\nproperty float x\nproperty float y\nend_header\n1 2\n"))
    }
}
