/*
 * Parses PLY point-cloud data from a stream into direct float buffers of XYZ positions and
 * optional RGB colors, along with an axis-aligned bounding box. The header lines are scanned first
 * to collect the format, the vertex count and the scalar vertex properties, and the x/y/z and
 * color columns are located from them. The ASCII or binary reader then fills the shared buffers
 * and calls the local updateBounds closure for each stored point. Finally the buffers are flipped
 * so that their limit marks how many floats were written.
 */
package com.gx.wsclient.pcdviewer.parser

import android.util.Log
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * PLY 文件解析器
 *
 * 支持以下 PLY 变体：
 * - ascii
 * - binary_little_endian
 * - binary_big_endian
 */
object PlyParser {

    private const val TAG = "PlyParser"

    /**
     * Any exception thrown while parsing, including I/O errors and buffer overflows, is logged and
     * turned into a null result, so callers only ever see a PointCloud or null.
     */
    fun parse(inputStream: InputStream): PointCloud? {
        return try {
            parseInternal(inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse PLY", e)
            null
        }
    }

    private fun parseInternal(inputStream: InputStream): PointCloud? {
        // The whole stream is read into memory and closed by use, so header and data offsets can
        // be byte indices into a single array.
        val allBytes = inputStream.use { it.readBytes() }
        if (allBytes.isEmpty()) {
            Log.e(TAG, "Empty input")
            return null
        }

        // 1. 逐行读取 header（直到 end_header）
        val headerLines = mutableListOf<String>()
        // Byte index of the next unread line; once end_header is found it points at the first data
        // byte.
        var offset = 0
        var headerEnd = false
        // Defaults to ascii when the header has no format line.
        var format = "ascii"
        var vertexCount = 0
        val properties = mutableListOf<PlyProperty>()
        // True only between an "element vertex N" line and the next element line, so that property
        // lines of other elements such as faces are ignored.
        var inVertex = false

        while (offset < allBytes.size) {
            // Lines are split on LF only; the trim below removes any trailing CR from CRLF
            // headers.
            val newlineIndex = indexOfByte(allBytes, '\n'.code.toByte(), offset)
            val lineEnd = if (newlineIndex != -1) newlineIndex else allBytes.size
            val lineBytes = allBytes.copyOfRange(offset, lineEnd)
            val line = String(lineBytes).trim()
            headerLines.add(line)
            offset = if (newlineIndex != -1) newlineIndex + 1 else allBytes.size

            when {
                line.startsWith("format ") -> {
                    format = line.substringAfter("format ").substringBefore(" ").trim()
                }
                // A bare "element vertex" with no count is matched here so that it does not fall
                // into the generic element branch; vertexCount and inVertex keep their previous
                // values.
                line == "element vertex" -> {
                }
                line.startsWith("element vertex ") -> {
                    vertexCount = line.substringAfter("element vertex ").trim().toIntOrNull() ?: 0
                    inVertex = true
                }
                line.startsWith("element ") -> {
                    inVertex = false
                }
                line.startsWith("property ") && inVertex -> {
                    val prop = parseProperty(line)
                    if (prop != null) properties.add(prop)
                }
                line == "end_header" -> {
                    headerEnd = true
                    break
                }
            }
        }

        // Reaching the end of the bytes without an end_header line means that no data section
        // could be located.
        if (!headerEnd) {
            Log.e(TAG, "Invalid PLY header: missing end_header")
            return null
        }

        if (vertexCount <= 0 || properties.isEmpty()) {
            Log.e(TAG, "No vertices or properties in PLY")
            return null
        }

        // 2. 分析属性布局
        val xIdx = properties.indexOfFirst { it.name == "x" }
        val yIdx = properties.indexOfFirst { it.name == "y" }
        val zIdx = properties.indexOfFirst { it.name == "z" }
        // Position columns are required; color columns are optional and need all three of r, g and
        // b to be found before colors are kept.
        if (xIdx == -1 || yIdx == -1 || zIdx == -1) {
            Log.e(TAG, "Missing XYZ properties in PLY")
            return null
        }

        val rIdx = properties.indexOfFirst { it.name == "red" || it.name == "diffuse_red" || it.name == "r" }
        val gIdx = properties.indexOfFirst { it.name == "green" || it.name == "diffuse_green" || it.name == "g" }
        val bIdx = properties.indexOfFirst { it.name == "blue" || it.name == "diffuse_blue" || it.name == "b" }
        val hasColors = rIdx != -1 && gIdx != -1 && bIdx != -1

        // 3. 解析数据
        //
        // header 之后直接就是点云数据，offset 正好指向数据起始位置（不需要跳过额外换行）。
        //
        // 每个顶点至少占用每个属性 1 字节，缓冲区容量不会超过剩余数据所能容纳的顶点数。
        val pointCapacity = minOf(vertexCount, (allBytes.size - offset) / properties.size)
        // Each vertex takes at least one byte per property in either format, so the capacity is
        // capped by the remaining bytes. For example, 1000 declared vertices with 600 data bytes
        // and 6 properties gives 100. The capacity is then rejected if 3 floats of 4 bytes each
        // would exceed an Int-sized allocation.
        if (pointCapacity.toLong() * 3L * 4L > Int.MAX_VALUE.toLong()) {
            Log.e(TAG, "PLY vertex data too large: $vertexCount")
            return null
        }
        // Direct buffers in native order are used so the data can be handed to native or GPU code
        // without copying.
        val pointsSize = pointCapacity * 3
        val pointsBuffer = ByteBuffer.allocateDirect(pointsSize * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer()

        val colorsBuffer = if (hasColors) {
            ByteBuffer.allocateDirect(pointCapacity * 3 * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
        } else null

        // 包围盒
        var minX = Float.MAX_VALUE; var maxX = -Float.MAX_VALUE
        // The min values start at MAX_VALUE and the max values at -MAX_VALUE, so the first point
        // sets them all; if no point is stored they stay at these extremes.
        var minY = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        var minZ = Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE

        // A local function whose reference is passed to the readers; it updates the six bound
        // variables captured here.
        fun updateBounds(px: Float, py: Float, pz: Float) {
            minX = minOf(minX, px); maxX = maxOf(maxX, px)
            minY = minOf(minY, py); maxY = maxOf(maxY, py)
            minZ = minOf(minZ, pz); maxZ = maxOf(maxZ, pz)
        }

        // Any format string other than these three returns null before the buffers are flipped.
        when (format) {
            "ascii" -> {
                parseAsciiPly(allBytes, offset, vertexCount, properties, xIdx, yIdx, zIdx, rIdx, gIdx, bIdx, pointsBuffer, colorsBuffer, ::updateBounds)
            }
            "binary_little_endian" -> {
                parseBinaryPly(allBytes, offset, vertexCount, properties, xIdx, yIdx, zIdx, rIdx, gIdx, bIdx, ByteOrder.LITTLE_ENDIAN, pointsBuffer, colorsBuffer, ::updateBounds)
            }
            "binary_big_endian" -> {
                parseBinaryPly(allBytes, offset, vertexCount, properties, xIdx, yIdx, zIdx, rIdx, gIdx, bIdx, ByteOrder.BIG_ENDIAN, pointsBuffer, colorsBuffer, ::updateBounds)
            }
            else -> {
                Log.e(TAG, "Unsupported PLY format: $format")
                return null
            }
        }

        // Flipping sets limit to the number of floats written, so pointCount reflects the points
        // actually stored. Skipped ASCII lines and truncated binary data can make it smaller than
        // vertexCount.
        pointsBuffer.flip()
        colorsBuffer?.flip()

        return PointCloud(
            points = pointsBuffer,
            colors = colorsBuffer,
            pointCount = pointsBuffer.limit() / 3,
            hasColors = hasColors,
            minX = minX, maxX = maxX,
            minY = minY, maxY = maxY,
            minZ = minZ, maxZ = maxZ
        )
    }

    /**
     * size is the byte width that the binary reader uses to compute the stride and the
     * per-property offsets.
     */
    private data class PlyProperty(
        val name: String,
        val type: String,
        val size: Int
    )

    /**
     * Returns null for short lines and list properties, so those are left out of the property list
     * and do not count towards indices or stride.
     */
    private fun parseProperty(line: String): PlyProperty? {
        val parts = line.split("\\s+".toRegex())
        // property [type] [name] — 至少 3 个部分
        if (parts.size < 3) return null
        if (parts[1] == "list") return null // 不支持 list 类型属性
        val type = parts[1].lowercase()
        val name = parts[2]
        /**
         * Unrecognised type names are counted as 4 bytes wide.
         */
        val size = when (type) {
            "char", "uchar", "int8", "uint8" -> 1
            "short", "ushort", "int16", "uint16" -> 2
            "int", "uint", "int32", "uint32", "float", "float32" -> 4
            "double", "float64" -> 8
            else -> 4
        }
        return PlyProperty(name, type, size)
    }

    private fun parseAsciiPly(
        allBytes: ByteArray, offset: Int, vertexCount: Int, properties: MutableList<PlyProperty>,
        xIdx: Int, yIdx: Int, zIdx: Int, rIdx: Int, gIdx: Int, bIdx: Int,
        pointsBuffer: FloatBuffer, colorsBuffer: FloatBuffer?,
        updateBounds: (Float, Float, Float) -> Unit
    ) {
        // Each non-empty line with at least as many tokens as properties is one vertex; the token
        // positions match the property indices.
        val dataString = String(allBytes.copyOfRange(offset, allBytes.size))
        val dataLines = dataString.lines()
        var vertexIndex = 0
        for (dataLine in dataLines) {
            if (vertexIndex >= vertexCount) break
            val trimmed = dataLine.trim()
            if (trimmed.isEmpty()) continue
            val parts = trimmed.split("\\s+".toRegex())
            // Lines that are too short, or that have a non-numeric coordinate, are skipped without
            // counting towards vertexCount.
            if (parts.size < properties.size) continue

            val px = parts[xIdx].toFloatOrNull() ?: continue
            val py = parts[yIdx].toFloatOrNull() ?: continue
            val pz = parts[zIdx].toFloatOrNull() ?: continue

            pointsBuffer.put(px)
            pointsBuffer.put(py)
            pointsBuffer.put(pz)
            updateBounds(px, py, pz)

            if (colorsBuffer != null) {
                val r = parseColorValue(parts, rIdx, properties)
                val g = parseColorValue(parts, gIdx, properties)
                val b = parseColorValue(parts, bIdx, properties)
                colorsBuffer.put(r)
                colorsBuffer.put(g)
                colorsBuffer.put(b)
            }
            vertexIndex++
        }
    }

    private fun parseColorValue(parts: List<String>, idx: Int, properties: MutableList<PlyProperty>): Float {
        // A missing or unparsable color token defaults to full intensity, 1.0.
        if (idx < 0 || idx >= parts.size) return 1f
        val prop = properties[idx]
        val raw = parts[idx].toFloatOrNull() ?: return 1f
        return when {
            // 8-bit values are scaled by 255 (for example 128 becomes about 0.502) and 16-bit
            // values by 65535; other types are treated as already in 0..1 and clamped.
            prop.type in setOf("uchar", "uint8", "char", "int8") -> raw / 255f
            prop.type in setOf("ushort", "short", "uint16", "int16") -> raw / 65535f
            else -> raw.coerceIn(0f, 1f) // 已经归一化
        }
    }

    private fun parseBinaryPly(
        allBytes: ByteArray, offset: Int, vertexCount: Int, properties: MutableList<PlyProperty>,
        xIdx: Int, yIdx: Int, zIdx: Int, rIdx: Int, gIdx: Int, bIdx: Int,
        byteOrder: ByteOrder,
        pointsBuffer: FloatBuffer, colorsBuffer: FloatBuffer?,
        updateBounds: (Float, Float, Float) -> Unit
    ) {
        // The stride is the sum of the property sizes; for example, float x/y/z plus uchar r/g/b
        // gives 12 + 3 = 15 bytes per vertex.
        val stride = properties.sumOf { it.size }
        val dataBytes = allBytes.copyOfRange(offset, allBytes.size)

        // Truncated data is only logged here; the loop below stops at the last complete vertex.
        if (dataBytes.size.toLong() < vertexCount.toLong() * stride) {
            Log.w(TAG, "PLY binary data truncated: ${dataBytes.size} < ${vertexCount.toLong() * stride}")
        }

        val dbb = ByteBuffer.wrap(dataBytes).order(byteOrder)

        for (i in 0 until vertexCount) {
            // Stops before a vertex whose stride would run past the data. The check uses Long so
            // that the product cannot overflow.
            if (i.toLong() * stride + stride > dataBytes.size) break
            var propOffset = 0
            val values = DoubleArray(properties.size)
            for (p in properties.indices) {
                val prop = properties[p]
                // The position is set for every property instead of relying on the advance from
                // the read, so a type that reads nothing still leaves later fields at the right
                // offset. With a 15-byte stride, vertex 2's red channel is at 30 + 12 = 42.
                dbb.position(i * stride + propOffset)
                values[p] = readPlyValue(dbb, prop.type)
                propOffset += prop.size
            }

            // Every property is decoded to a double first; the coordinates are narrowed to float
            // for storage.
            val px = values[xIdx].toFloat()
            val py = values[yIdx].toFloat()
            val pz = values[zIdx].toFloat()

            pointsBuffer.put(px)
            pointsBuffer.put(py)
            pointsBuffer.put(pz)
            updateBounds(px, py, pz)

            if (colorsBuffer != null) {
                colorsBuffer.put(readPlyColor(values, rIdx, properties))
                colorsBuffer.put(readPlyColor(values, gIdx, properties))
                colorsBuffer.put(readPlyColor(values, bIdx, properties))
            }
        }
    }

    /**
     * Unsigned types are masked to their unsigned range before widening; unknown types yield 0.0
     * and consume no bytes.
     */
    private fun readPlyValue(buffer: ByteBuffer, type: String): Double {
        return when (type) {
            "char", "int8" -> buffer.get().toDouble()
            "uchar", "uint8" -> buffer.get().toInt().and(0xFF).toDouble()
            "short", "int16" -> buffer.short.toDouble()
            "ushort", "uint16" -> buffer.short.toInt().and(0xFFFF).toDouble()
            "int", "int32" -> buffer.int.toDouble()
            "uint", "uint32" -> buffer.int.toLong().and(0xFFFFFFFFL).toDouble()
            "float", "float32" -> buffer.float.toDouble()
            "double", "float64" -> buffer.double
            else -> 0.0
        }
    }

    /**
     * Same scaling as parseColorValue, applied to values that have already been decoded from
     * binary.
     */
    private fun readPlyColor(values: DoubleArray, idx: Int, properties: MutableList<PlyProperty>): Float {
        if (idx < 0 || idx >= values.size) return 1f
        val prop = properties[idx]
        val raw = values[idx]
        return when {
            prop.type in setOf("uchar", "uint8", "char", "int8") -> (raw / 255.0).toFloat()
            prop.type in setOf("ushort", "short", "uint16", "int16") -> (raw / 65535.0).toFloat()
            else -> raw.toFloat().coerceIn(0f, 1f)
        }
    }

    // ── 字节工具函数 ──────────────────────────────────────────

    private fun indexOfByte(array: ByteArray, b: Byte, startIndex: Int): Int {
        // Linear scan from startIndex that returns -1 when the byte does not occur.
        for (i in startIndex until array.size) {
            if (array[i] == b) return i
        }
        return -1
    }
}
