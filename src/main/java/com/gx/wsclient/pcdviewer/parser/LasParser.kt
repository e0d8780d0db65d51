/*
 * Turns the bytes of an ASPRS LAS file into a PointCloud of float positions, with optional
 * normalized RGB colors, and its bounding box. parse wraps parseInternal so that any exception is
 * logged and returned as null. parseInternal reads the whole stream into memory. It then reads the
 * header fields, decides how many point records to read, and decodes each record into direct,
 * native-order float buffers.
 */
package com.gx.wsclient.pcdviewer.parser

import android.util.Log
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parser for ASPRS LAS point cloud files.
 */
object LasParser {
    private const val TAG = "LasParser"

    fun parse(inputStream: InputStream): PointCloud? {
        return try {
            parseInternal(inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse LAS", e)
            null
        }
    }

    private fun parseInternal(inputStream: InputStream): PointCloud? {
        // `use` closes the stream even when reading throws.
        val data = inputStream.use { it.readBytes() }
        if (data.size < 227) {
            Log.e(TAG, "LAS file too small")
            return null
        }

        val buf = ByteBuffer.wrap(data, 0, data.size).order(ByteOrder.LITTLE_ENDIAN)
        // Reads the first four bytes as characters.
        val signature = CharArray(4) { buf.get().toInt().toChar() }.concatToString()
        if (signature != "LASF") {
            Log.e(TAG, "Invalid LAS signature: $signature")
            return null
        }

        buf.position(94)
        // The header size is masked to an unsigned 16-bit value, so a stored 0xFFFF reads as
        // 65535, not -1.
        val headerSize = buf.short.toInt() and 0xFFFF
        // This is read as a signed Int, so a stored value above Int.MAX_VALUE becomes negative and
        // fails the range check that sets availableRecords.
        val offsetToPointData = buf.int
        buf.int // number of variable length records, unused
        val pointDataRecordFormat = buf.get().toInt() and 0xFF
        val pointDataRecordLength = buf.short.toInt() and 0xFFFF
        // Masking into a Long keeps the unsigned 32-bit count; 0xFFFFFFFF becomes 4294967295,
        // which the point-count check then rejects.
        val numLegacyPoints = buf.int.toLong() and 0xFFFFFFFFL

        buf.position(131)
        val scaleX = buf.double
        val scaleY = buf.double
        val scaleZ = buf.double
        val offsetX = buf.double
        val offsetY = buf.double
        val offsetZ = buf.double

        // Without a legacy point count, read the 64-bit point count at 247 if the header is large enough
        val totalPoints = when {
            numLegacyPoints > 0 -> numLegacyPoints
            headerSize >= 375 -> {
                buf.position(247)
                buf.long
            }
            else -> 0L
        }

        // Capping at Int.MAX_VALUE keeps the later toInt conversion of the count from wrapping.
        if (totalPoints <= 0 || totalPoints > Int.MAX_VALUE) {
            Log.e(TAG, "Invalid point count: $totalPoints")
            return null
        }

        // Each record holds at least the three 32-bit X, Y, Z values
        if (pointDataRecordLength < 12) {
            Log.e(TAG, "Invalid point data record length: $pointDataRecordLength")
            return null
        }

        // For example, 1000 bytes of data, a point offset of 200 and 20-byte records give 40
        // available records.
        val availableRecords = if (offsetToPointData in 0..data.size) {
            (data.size - offsetToPointData).toLong() / pointDataRecordLength
        } else {
            0L
        }
        // The header count is clamped to the records the data actually holds, so a truncated file
        // still yields its complete records.
        val pointCount = minOf(totalPoints, availableRecords).toInt()

        // RGB byte offsets within a point record, by point data record format
        // Format 2: R=20, G=22, B=24
        // Format 3, 5: R=28, G=30, B=32
        // Format 7, 8, 10: R=30, G=32, B=34
        // Other formats: no RGB
        val hasColors: Boolean
        val rOff: Int
        val gOff: Int
        val bOff: Int
        when (pointDataRecordFormat) {
            2 -> { hasColors = true; rOff = 20; gOff = 22; bOff = 24 }
            3 -> { hasColors = true; rOff = 28; gOff = 30; bOff = 32 }
            5 -> { hasColors = true; rOff = 28; gOff = 30; bOff = 32 }
            7 -> { hasColors = true; rOff = 30; gOff = 32; bOff = 34 }
            8 -> { hasColors = true; rOff = 30; gOff = 32; bOff = 34 }
            10 -> { hasColors = true; rOff = 30; gOff = 32; bOff = 34 }
            else -> { hasColors = false; rOff = 0; gOff = 0; bOff = 0 }
        }

        // This check only logs a warning; reading goes on with the clamped pointCount.
        val expectedSize = totalPoints * pointDataRecordLength
        if (offsetToPointData.toLong() + expectedSize > data.size) {
            Log.w(TAG, "LAS point data may be truncated")
        }

        // Each point takes three 4-byte floats, so 1000 points need 12000 bytes.
        val points = ByteBuffer.allocateDirect(pointCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val colors = if (hasColors) ByteBuffer.allocateDirect(pointCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer() else null

        // Starting from the opposite extremes lets the first point set both the minimum and the
        // maximum.
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE

        val dataBuf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

        for (i in 0 until pointCount) {
            val recStart = offsetToPointData + i * pointDataRecordLength
            // Stops before any record that would run past the end of the data.
            if (recStart + pointDataRecordLength > data.size) break
            dataBuf.position(recStart)
            val ix = dataBuf.int
            val iy = dataBuf.int
            val iz = dataBuf.int
            // The stored integer is scaled and offset; for example, 12345 × 0.01 + 500 gives
            // 623.45.
            val x = (ix * scaleX + offsetX).toFloat()
            val y = (iy * scaleY + offsetY).toFloat()
            val z = (iz * scaleZ + offsetZ).toFloat()

            points.put(x); points.put(y); points.put(z)
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
            if (z < minZ) minZ = z; if (z > maxZ) maxZ = z

            if (hasColors && colors != null) {
                dataBuf.position(recStart + rOff)
                // Each channel is an unsigned 16-bit value divided by 65535, so 65535 becomes 1.0
                // and 32768 becomes about 0.5.
                val r = (dataBuf.short.toInt() and 0xFFFF) / 65535f
                val g = (dataBuf.short.toInt() and 0xFFFF) / 65535f
                val b = (dataBuf.short.toInt() and 0xFFFF) / 65535f
                colors.put(r)
                colors.put(g)
                colors.put(b)
            }
        }

        // Flipping sets each buffer's limit to what was written and rewinds it, so readers start
        // at the first value.
        points.flip()
        colors?.flip()

        return PointCloud(
            points,
            colors,
            pointCount,
            hasColors,
            minX, maxX, minY, maxY, minZ, maxZ
        )
    }
}
