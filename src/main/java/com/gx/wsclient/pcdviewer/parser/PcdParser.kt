/*
 * Turns a PCD byte stream into a PointCloud: packed XYZ floats, optional RGB floats and the
 * min/max of each axis. parse wraps parseInternal so that any thrown Exception becomes a logged
 * null. parseInternal reads all bytes and collects header lines up to the DATA line. It fills
 * missing SIZE, TYPE and COUNT entries with defaults, caps the point count by what the data
 * section can hold, then decodes points according to the DATA format. The binary paths share
 * readValue, readPackedInt and readColorComponent, and each of these moves the given ByteBuffer's
 * position before it reads.
 */
package com.gx.wsclient.pcdviewer.parser

import android.util.Log
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds no mutable state; each parse call works only on its own arrays and buffers.
 */
object PcdParser {
    private const val TAG = "PcdParser"

    // An LZF back-reference of 3 bytes expands to at most 264 bytes.
    private const val LZF_MAX_EXPANSION = 88L

    /**
     * Header errors and thrown exceptions both end as null, so callers cannot tell them apart.
     * Errors that are not Exceptions, such as OutOfMemoryError, still propagate.
     */
    fun parse(inputStream: InputStream): PointCloud? {
        try {
            return parseInternal(inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse PCD", e)
            return null
        }
    }

    private fun parseInternal(inputStream: InputStream): PointCloud? {
        // The whole stream is buffered in memory, and use closes it even if reading throws.
        val allBytes = inputStream.use { it.readBytes() }
        if (allBytes.isEmpty()) {
            Log.e(TAG, "Empty input")
            return null
        }

        var dataFormat = "ascii"

        val headerLines = mutableListOf<String>()
        var offset = 0
        var foundData = false
        while (offset < allBytes.size) {
            // Lines are split on '\n' only; a trailing '\r' is removed later by trim.
            val newlineIdx = indexOfByte(allBytes, '\n'.code.toByte(), offset)
            val endIdx = if (newlineIdx != -1) newlineIdx else allBytes.size
            val line = String(allBytes.copyOfRange(offset, endIdx), Charsets.UTF_8)
            headerLines.add(line)
            // After the DATA line, offset is the first byte of the data section, which every
            // format branch reads from.
            offset = if (newlineIdx != -1) newlineIdx + 1 else allBytes.size

            val trimmed = line.trim()
            // Matching is by prefix, so any header line beginning with DATA ends the header.
            if (trimmed.startsWith("DATA")) {
                dataFormat = trimmed.substringAfter("DATA").trim().lowercase()
                foundData = true
                break
            }
        }

        if (!foundData) {
            Log.e(TAG, "Invalid PCD header: missing DATA line")
            return null
        }

        val fields = mutableListOf<String>()
        val sizes = mutableListOf<Int>()
        val types = mutableListOf<Char>()
        val counts = mutableListOf<Int>()
        var width = 0
        var height = 0
        var pointsCount = 0

        // Repeated FIELDS, SIZE, TYPE or COUNT lines append to their lists, while a later WIDTH,
        // HEIGHT or POINTS line overrides an earlier one. A non-numeric SIZE or COUNT token
        // throws, and parse turns that into null.
        for (line in headerLines) {
            val trimmed = line.trim()
            if (trimmed.startsWith("FIELDS")) {
                fields.addAll(trimmed.substringAfter("FIELDS").trim().split("\\s+".toRegex()))
            } else if (trimmed.startsWith("SIZE")) {
                sizes.addAll(trimmed.substringAfter("SIZE").trim().split("\\s+".toRegex()).map { it.toInt() })
            } else if (trimmed.startsWith("TYPE")) {
                types.addAll(trimmed.substringAfter("TYPE").trim().split("\\s+".toRegex()).map { it[0] })
            } else if (trimmed.startsWith("COUNT")) {
                counts.addAll(trimmed.substringAfter("COUNT").trim().split("\\s+".toRegex()).map { it.toInt() })
            } else if (trimmed.startsWith("WIDTH")) {
                width = trimmed.substringAfter("WIDTH").trim().toIntOrNull() ?: 0
            } else if (trimmed.startsWith("HEIGHT")) {
                height = trimmed.substringAfter("HEIGHT").trim().toIntOrNull() ?: 0
            } else if (trimmed.startsWith("POINTS")) {
                pointsCount = trimmed.substringAfter("POINTS").trim().toIntOrNull() ?: 0
            }
        }

        // POINTS wins when positive; otherwise, for example, WIDTH 640 and HEIGHT 480 give 307200.
        // The product is taken in Long so it cannot overflow.
        val declaredPointCount = if (pointsCount > 0) pointsCount.toLong() else width.toLong() * height
        if (declaredPointCount <= 0L || fields.isEmpty()) {
            Log.e(TAG, "No points or fields in PCD")
            return null
        }

        // Fill default fields if missing
        if (counts.size < fields.size) {
            // Padding only makes the lists at least as long as fields; surplus entries are kept
            // but never indexed.
            counts.addAll(List(fields.size - counts.size) { 1 })
        }
        if (sizes.size < fields.size) {
            sizes.addAll(List(fields.size - sizes.size) { 4 })
        }
        if (types.size < fields.size) {
            types.addAll(List(fields.size - types.size) { 'F' })
        }

        var totalPointSize = 0L
        // For x y z rgb, each SIZE 4 and COUNT 1, the point size is 16 bytes.
        for (j in fields.indices) {
            if (sizes[j] <= 0 || counts[j] <= 0) {
                Log.e(TAG, "Invalid SIZE or COUNT for field ${fields[j]}")
                return null
            }
            totalPointSize += sizes[j].toLong() * counts[j]
        }
        // Later code multiplies point sizes as Int, so a larger record is rejected here.
        if (totalPointSize > Int.MAX_VALUE) {
            Log.e(TAG, "Point size too large: $totalPointSize")
            return null
        }

        // The data section bounds how many points it can actually hold
        val dataLength = (allBytes.size - offset).toLong()
        // Worked bounds: for ascii, each value needs at least one character plus a separator, so
        // 15 bytes with 4 fields give 16 / 8 = 2. For binary, 1000 bytes at 16 bytes per point
        // give 62. For compressed data, the possible expanded length is capped at Int.MAX_VALUE
        // before dividing. An unknown format gives 0, and the later else branch returns null.
        val maxPoints = when (dataFormat) {
            "ascii" -> (dataLength + 1) / (2L * fields.size)
            "binary" -> dataLength / totalPointSize
            "binary_compressed" -> minOf(dataLength * LZF_MAX_EXPANSION, Int.MAX_VALUE.toLong()) / totalPointSize
            else -> 0L
        }
        // The third bound keeps pointCount * 3 * 4, the byte size of each direct buffer, inside
        // Int range.
        val pointCount = minOf(declaredPointCount, maxPoints, (Int.MAX_VALUE / (3 * 4)).toLong()).toInt()

        // indexOf takes the first field with each name, and -1 marks an absent field.
        val xIndex = fields.indexOf("x")
        val yIndex = fields.indexOf("y")
        val zIndex = fields.indexOf("z")
        val rgbIndex = fields.indexOf("rgb")
        val rgbaIndex = fields.indexOf("rgba")
        val rIndex = fields.indexOf("r")
        val gIndex = fields.indexOf("g")
        val bIndex = fields.indexOf("b")

        if (xIndex == -1 || yIndex == -1 || zIndex == -1) {
            Log.e(TAG, "Missing XYZ fields")
            return null
        }

        // Colour is taken from rgb first, then rgba, then separate r, g and b; the same order is
        // used in every format branch.
        val hasColor = rgbIndex != -1 || rgbaIndex != -1 || (rIndex != -1 && gIndex != -1 && bIndex != -1)
        val hasSeparateColor = rIndex != -1 && gIndex != -1 && bIndex != -1

        // Direct buffers in native order, holding three floats per point, ready to hand to
        // graphics code.
        val pointsBuffer = ByteBuffer.allocateDirect(pointCount * 3 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        val colorsBuffer = if (hasColor) {
            ByteBuffer.allocateDirect(pointCount * 3 * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
        } else null

        // These sentinels stay in place when no point is written.
        var minX = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        var minZ = Float.MAX_VALUE
        var maxZ = -Float.MAX_VALUE

        when (dataFormat) {
            "ascii" -> {
                val dataText = String(allBytes.copyOfRange(offset, allBytes.size), Charsets.UTF_8)
                var pointIndex = 0
                for (line in dataText.lines()) {
                    // pointIndex counts only accepted lines, so skipped lines do not use up the
                    // point budget.
                    if (pointIndex >= pointCount) break
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) continue
                    val values = trimmed.split("\\s+".toRegex())
                    // Values are indexed by field position, so a line shorter than the field list
                    // is dropped.
                    if (values.size < fields.size) continue

                    // A line whose x, y or z is not a number is skipped before anything is
                    // written, which keeps the point and colour buffers in step.
                    val x = values[xIndex].toFloatOrNull() ?: continue
                    val y = values[yIndex].toFloatOrNull() ?: continue
                    val z = values[zIndex].toFloatOrNull() ?: continue

                    pointsBuffer.put(x)
                    pointsBuffer.put(y)
                    pointsBuffer.put(z)

                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    if (z < minZ) minZ = z
                    if (z > maxZ) maxZ = z

                    // A packed F field holds the colour in its float bits, a U or I field as an integer.
                    fun readPacked(fieldIdx: Int): Int =
                        if (types[fieldIdx] == 'F') values[fieldIdx].toFloat().toRawBits() else values[fieldIdx].toLong().toInt()

                    // One-byte components are scaled to 0..1, as in the binary paths.
                    fun readColor(fieldIdx: Int): Float =
                        (values[fieldIdx].toFloatOrNull() ?: 0f) / if (sizes[fieldIdx] == 1) 255f else 1f

                    // In readPacked, a non-numeric value throws after the point was already
                    // written; the exception reaches parse and the whole result becomes null. As
                    // an example, an integer rgb of 16711680 unpacks to r = 1, g = 0, b = 0.
                    colorsBuffer?.let {
                        val (r, g, b) = when {
                            rgbIndex != -1 -> unpackRgb(readPacked(rgbIndex))
                            rgbaIndex != -1 -> unpackRgb(readPacked(rgbaIndex))
                            hasSeparateColor -> Triple(readColor(rIndex), readColor(gIndex), readColor(bIndex))
                            else -> Triple(1f, 1f, 1f)
                        }
                        it.put(r); it.put(g); it.put(b)
                    }
                    // Incremented only after both buffers received this point's values.
                    pointIndex++
                }
            }
            "binary" -> {
                val dataBytes = allBytes.copyOfRange(offset, allBytes.size)
                // Offsets are cumulative field byte lengths: with four 4-byte fields they are 0,
                // 4, 8 and 12, and pointSize is 16.
                val fieldOffsets = IntArray(fields.size)
                var byteOffset = 0
                for (i in fields.indices) {
                    fieldOffsets[i] = byteOffset
                    byteOffset += sizes[i] * counts[i]
                }
                val pointSize = byteOffset

                // Only a warning; the loop below stops at the first record that does not fit
                // whole.
                if (dataBytes.size < pointCount * pointSize) {
                    Log.w(TAG, "Binary data truncated: ${dataBytes.size} < ${pointCount * pointSize}")
                }

                val buffer = ByteBuffer.wrap(dataBytes).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until pointCount) {
                    // pointCount is already at most dataLength / pointSize, so this break guards
                    // records rather than overflow.
                    if (i * pointSize + pointSize > dataBytes.size) break
                    val base = i * pointSize

                    val x = readValue(buffer, base + fieldOffsets[xIndex], sizes[xIndex], types[xIndex]).toFloat()
                    val y = readValue(buffer, base + fieldOffsets[yIndex], sizes[yIndex], types[yIndex]).toFloat()
                    val z = readValue(buffer, base + fieldOffsets[zIndex], sizes[zIndex], types[zIndex]).toFloat()

                    pointsBuffer.put(x); pointsBuffer.put(y); pointsBuffer.put(z)

                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    if (z < minZ) minZ = z
                    if (z > maxZ) maxZ = z

                    colorsBuffer?.let {
                        val (r, g, b) = when {
                            rgbIndex != -1 -> {
                                // Only 4-byte packed fields yield a colour; any other size reads
                                // as 0, which is black.
                                val rgb = readPackedInt(buffer, base + fieldOffsets[rgbIndex], sizes[rgbIndex], types[rgbIndex])
                                unpackRgb(rgb)
                            }
                            rgbaIndex != -1 -> {
                                val rgba = readPackedInt(buffer, base + fieldOffsets[rgbaIndex], sizes[rgbaIndex], types[rgbaIndex])
                                unpackRgb(rgba)
                            }
                            hasSeparateColor -> {
                                val rr = readColorComponent(buffer, base + fieldOffsets[rIndex], sizes[rIndex], types[rIndex])
                                val gg = readColorComponent(buffer, base + fieldOffsets[gIndex], sizes[gIndex], types[gIndex])
                                val bb = readColorComponent(buffer, base + fieldOffsets[bIndex], sizes[bIndex], types[bIndex])
                                Triple(rr, gg, bb)
                            }
                            else -> Triple(1f, 1f, 1f)
                        }
                        it.put(r); it.put(g); it.put(b)
                    }
                }
            }
            "binary_compressed" -> run compressed@{
                val dataBytes = allBytes.copyOfRange(offset, allBytes.size)
                // The 16 bytes hold four little-endian Ints. Returning from the run block leaves
                // the buffers empty, so an empty cloud is still built below.
                if (dataBytes.size < 16) {
                    Log.e(TAG, "binary_compressed data too small")
                    return@compressed
                }

                val headerBuf = ByteBuffer.wrap(dataBytes, 0, 16).order(ByteOrder.LITTLE_ENDIAN)
                val compressedSize1 = headerBuf.int
                val compressedSize2 = headerBuf.int
                val uncompressedSize1 = headerBuf.int
                val uncompressedSize2 = headerBuf.int

                val headerSize = 16
                // The sum is widened to Long so that two large sizes cannot wrap past the length
                // check.
                if (compressedSize1 < 0 || compressedSize2 < 0 ||
                    headerSize.toLong() + compressedSize1 + compressedSize2 > dataBytes.size) {
                    Log.e(TAG, "binary_compressed header invalid: compressed=${compressedSize1+compressedSize2} + $headerSize > ${dataBytes.size}")
                    return@compressed
                }

                val block1Data = dataBytes.copyOfRange(headerSize, headerSize + compressedSize1)
                val block2Data = dataBytes.copyOfRange(headerSize + compressedSize1, headerSize + compressedSize1 + compressedSize2)

                // Checked before allocation, so a header cannot demand arrays larger than 88 times
                // the compressed bytes.
                if (uncompressedSize1 < 0 || uncompressedSize1.toLong() > compressedSize1.toLong() * LZF_MAX_EXPANSION ||
                    uncompressedSize2 < 0 || uncompressedSize2.toLong() > compressedSize2.toLong() * LZF_MAX_EXPANSION) {
                    Log.e(TAG, "binary_compressed header invalid: uncompressed sizes $uncompressedSize1, $uncompressedSize2")
                    return@compressed
                }

                val uncompressed1 = ByteArray(uncompressedSize1)
                val uncompressed2 = ByteArray(uncompressedSize2)

                // The decoded byte counts, not the header sizes, bound how many records are read
                // below.
                val actualSize1 = LzfDecoder.decode(block1Data, uncompressed1)
                val actualSize2 = LzfDecoder.decode(block2Data, uncompressed2)

                if (actualSize1 != uncompressedSize1) {
                    Log.w(TAG, "LZF block1 size mismatch: expected $uncompressedSize1, got $actualSize1")
                }
                if (actualSize2 != uncompressedSize2) {
                    Log.w(TAG, "LZF block2 size mismatch: expected $uncompressedSize2, got $actualSize2")
                }

                val buf1 = ByteBuffer.wrap(uncompressed1).order(ByteOrder.LITTLE_ENDIAN)
                val buf2 = ByteBuffer.wrap(uncompressed2).order(ByteOrder.LITTLE_ENDIAN)

                // 每个字段是否在 Block A 中（size==1 且 type=='U'）
                val inBlockA = BooleanArray(fields.size)
                // Fields with SIZE 1 and TYPE U are stored in the second block (buf2); all others
                // are in the first (buf1). Each block holds consecutive fixed-size records, one
                // per point.
                for (j in fields.indices) {
                    inBlockA[j] = sizes[j] == 1 && types[j] == 'U'
                }

                var sizeB = 0
                var sizeA = 0
                // For x, y and z as F4 and r, g and b as U1, sizeB is 12 and sizeA is 3.
                for (j in fields.indices) {
                    val s = sizes[j] * counts[j]
                    if (inBlockA[j]) sizeA += s else sizeB += s
                }

                // 字段在各自 block 内的字节偏移
                val offsetB = IntArray(fields.size) { -1 }
                val offsetA = IntArray(fields.size) { -1 }
                var curB = 0
                var curA = 0
                // Offsets are assigned in field order within each block. A -1 entry is never read,
                // because each reader picks its block through inBlockA.
                for (j in fields.indices) {
                    val s = sizes[j] * counts[j]
                    if (inBlockA[j]) {
                        offsetA[j] = curA
                        curA += s
                    } else {
                        offsetB[j] = curB
                        curB += s
                    }
                }

                // With the sizes above, point 5 starts at byte 60 of the first block and at byte
                // 15 of the second.
                for (i in 0 until pointCount) {
                    val recordOffsetB = i * sizeB
                    val recordOffsetA = i * sizeA

                    // Stops at the first point whose record in either block lies past the decoded
                    // data.
                    if (recordOffsetB + sizeB > actualSize1 || recordOffsetA + sizeA > actualSize2) break

                    // These helpers capture the current record offsets, so they are redefined for
                    // each point.
                    fun readField(fieldIdx: Int): Double {
                        return if (inBlockA[fieldIdx]) {
                            readValue(buf2, recordOffsetA + offsetA[fieldIdx], sizes[fieldIdx], types[fieldIdx])
                        } else {
                            readValue(buf1, recordOffsetB + offsetB[fieldIdx], sizes[fieldIdx], types[fieldIdx])
                        }
                    }

                    fun readPacked(fieldIdx: Int): Int {
                        return if (inBlockA[fieldIdx]) {
                            readPackedInt(buf2, recordOffsetA + offsetA[fieldIdx], sizes[fieldIdx], types[fieldIdx])
                        } else {
                            readPackedInt(buf1, recordOffsetB + offsetB[fieldIdx], sizes[fieldIdx], types[fieldIdx])
                        }
                    }

                    fun readColor(fieldIdx: Int): Float {
                        return if (inBlockA[fieldIdx]) {
                            readColorComponent(buf2, recordOffsetA + offsetA[fieldIdx], sizes[fieldIdx], types[fieldIdx])
                        } else {
                            readColorComponent(buf1, recordOffsetB + offsetB[fieldIdx], sizes[fieldIdx], types[fieldIdx])
                        }
                    }

                    val x = readField(xIndex).toFloat()
                    val y = readField(yIndex).toFloat()
                    val z = readField(zIndex).toFloat()

                    pointsBuffer.put(x); pointsBuffer.put(y); pointsBuffer.put(z)

                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                    if (z < minZ) minZ = z
                    if (z > maxZ) maxZ = z

                    colorsBuffer?.let {
                        val (r, g, b) = when {
                            rgbIndex != -1 -> unpackRgb(readPacked(rgbIndex))
                            rgbaIndex != -1 -> unpackRgb(readPacked(rgbaIndex))
                            hasSeparateColor -> Triple(readColor(rIndex), readColor(gIndex), readColor(bIndex))
                            else -> Triple(1f, 1f, 1f)
                        }
                        it.put(r); it.put(g); it.put(b)
                    }
                }
            }
            else -> {
                Log.e(TAG, "Unknown DATA format: $dataFormat")
                return null
            }
        }

        // After flip, each buffer's limit is the number of floats actually written, which can be
        // less than pointCount*3, so the cloud reports the points written.
        pointsBuffer.flip()
        colorsBuffer?.flip()

        return PointCloud(
            pointsBuffer,
            colorsBuffer,
            pointsBuffer.limit() / 3,
            hasColor,
            minX, maxX,
            minY, maxY,
            minZ, maxZ
        )
    }

    /**
     * Linear scan from startIndex; returns -1 when the byte does not occur.
     */
    private fun indexOfByte(array: ByteArray, byte: Byte, startIndex: Int): Int {
        for (i in startIndex until array.size) {
            if (array[i] == byte) return i
        }
        return -1
    }

    /**
     * Moves the shared position to an absolute offset and then reads relatively, so calls do not
     * depend on earlier reads. An offset beyond the limit throws, and parse turns that into null.
     * Type and size pairs not listed here read as 0.0.
     */
    private fun readValue(buffer: ByteBuffer, position: Int, size: Int, type: Char): Double {
        buffer.position(position)
        return when {
            type == 'F' && size == 4 -> buffer.float.toDouble()
            type == 'F' && size == 8 -> buffer.double
            // Unsigned values are masked so that, for example, byte 0xFF reads as 255 and not -1.
            type == 'U' && size == 1 -> (buffer.get().toInt() and 0xFF).toDouble()
            type == 'U' && size == 2 -> (buffer.short.toInt() and 0xFFFF).toDouble()
            // Widened to Long before masking, so a value above Int.MAX_VALUE stays positive.
            type == 'U' && size == 4 -> (buffer.int.toLong() and 0xFFFFFFFFL).toDouble()
            type == 'I' && size == 1 -> buffer.get().toDouble()
            type == 'I' && size == 2 -> buffer.short.toDouble()
            type == 'I' && size == 4 -> buffer.int.toDouble()
            type == 'I' && size == 8 -> buffer.long.toDouble()
            else -> 0.0
        }
    }

    /**
     * A float field keeps its bit pattern through toRawBits, so a colour stored in float bits
     * survives unchanged.
     */
    private fun readPackedInt(buffer: ByteBuffer, position: Int, size: Int, type: Char): Int {
        buffer.position(position)
        return when {
            type == 'F' && size == 4 -> buffer.float.toRawBits()
            type == 'U' && size == 4 -> buffer.int
            type == 'I' && size == 4 -> buffer.int
            else -> 0
        }
    }

    /**
     * A 1-byte value is scaled by 255, so 128 gives about 0.502; other sizes are returned
     * unscaled.
     */
    private fun readColorComponent(buffer: ByteBuffer, position: Int, size: Int, type: Char): Float {
        val v = readValue(buffer, position, size, type)
        if (size == 1) return (v / 255.0).toFloat()
        return v.toFloat()
    }

    /**
     * Bits 16 to 23 are red, bits 8 to 15 are green and bits 0 to 7 are blue; bits 24 to 31 are
     * ignored. For example, 0x00FF8000 gives 1.0, about 0.502 and 0.0.
     */
    private fun unpackRgb(packed: Int): Triple<Float, Float, Float> {
        val r = (packed shr 16 and 0xFF) / 255f
        val g = (packed shr 8 and 0xFF) / 255f
        val b = (packed and 0xFF) / 255f
        return Triple(r, g, b)
    }
}
