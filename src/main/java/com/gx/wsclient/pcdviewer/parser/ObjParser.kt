/*
 * Builds a PointCloud from the "v" lines of a Wavefront OBJ text. It makes three passes over the
 * lines. The first counts the vertex lines to size the buffers. The second looks at the first
 * vertex line to decide whether colors exist. The third parses coordinates and colors and tracks
 * the bounding box. Any exception is logged and returns null.
 */
package com.gx.wsclient.pcdviewer.parser

import android.util.Log
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wavefront OBJ point cloud parser.
 * Supports v (vertex) lines, with optional vn (normal) and vt (texture) ignored.
 * Point cloud format: v x y z [r g b] (color appended after coordinates).
 */
object ObjParser {
    private const val TAG = "ObjParser"

    fun parse(inputStream: InputStream): PointCloud? {
        return try {
            parseInternal(inputStream)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse OBJ", e)
            null
        }
    }

    private fun parseInternal(inputStream: InputStream): PointCloud? {
        // The whole text is read into memory, and the stream is closed afterwards.
        val text = inputStream.use { it.bufferedReader().readText() }
        if (text.isEmpty()) {
            Log.e(TAG, "Empty input")
            return null
        }

        val lines = text.lines()
        var vertexCount = 0
        for (line in lines) {
            // The required space keeps "vn" and "vt" lines out of the count.
            if (line.trim().startsWith("v ")) vertexCount++
        }

        if (vertexCount == 0) {
            Log.e(TAG, "No vertices in OBJ")
            return null
        }

        val pointCount = vertexCount
        val pointsBuf = ByteBuffer.allocateDirect(pointCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()

        // The first vertex line decides whether colors are present
        var hasColors = false
        // Only the first vertex line decides this; later vertices with fewer than 7 fields are
        // white.
        for (line in lines) {
            val trimmed = line.trim()
            if (!trimmed.startsWith("v ")) continue
            // Splitting on runs of whitespace puts "v" at index 0, so x, y and z sit at indices 1
            // to 3.
            val parts = trimmed.split(Regex("\\s+"))
            if (parts.size >= 7) hasColors = true
            break
        }

        val colorsBuf = if (hasColors) ByteBuffer.allocateDirect(pointCount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer() else null

        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE; var minZ = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var maxZ = -Float.MAX_VALUE

        var vertexIndex = 0
        for (line in lines) {
            // Stops once the buffers sized by the first pass are full.
            if (vertexIndex >= pointCount) break
            val trimmed = line.trim()
            if (!trimmed.startsWith("v ")) continue
            val parts = trimmed.split(Regex("\\s+"))
            if (parts.size >= 4) {
                // A coordinate that fails to parse skips the whole vertex, so vertexIndex can end
                // below vertexCount.
                val x = parts[1].toFloatOrNull() ?: continue
                val y = parts[2].toFloatOrNull() ?: continue
                val z = parts[3].toFloatOrNull() ?: continue
                pointsBuf.put(x); pointsBuf.put(y); pointsBuf.put(z)

                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
                if (z < minZ) minZ = z; if (z > maxZ) maxZ = z

                if (hasColors && colorsBuf != null && parts.size >= 7) {
                    var r = parts[4].toFloatOrNull() ?: 1f
                    var g = parts[5].toFloatOrNull() ?: 1f
                    var b = parts[6].toFloatOrNull() ?: 1f
                    // If any channel exceeds 1, all three are taken as 0–255 values; for example,
                    // 255 128 0 becomes 1.0, 0.502, 0.
                    if (r > 1f || g > 1f || b > 1f) { r /= 255f; g /= 255f; b /= 255f }
                    colorsBuf.put(r.coerceIn(0f, 1f)); colorsBuf.put(g.coerceIn(0f, 1f)); colorsBuf.put(b.coerceIn(0f, 1f))
                } else colorsBuf?.apply { put(1f); put(1f); put(1f) }
                vertexIndex++
            }
        }

        pointsBuf.flip()
        colorsBuf?.flip()

        // vertexIndex is passed as the count because it counts only the vertices actually written.
        return PointCloud(pointsBuf, colorsBuf, vertexIndex, hasColors, minX, maxX, minY, maxY, minZ, maxZ)
    }
}
