/*
 * Holds parsed point data in float buffers with its axis-aligned bounds, and derives the box
 * center and largest extent from them.
 */
package com.gx.wsclient.pcdviewer.parser

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 点云数据类
 * 存储解析后的点云数据
 */
data class PointCloud(
    val points: FloatBuffer,
    val colors: FloatBuffer?,
    val pointCount: Int,
    val hasColors: Boolean,
    val minX: Float, val maxX: Float,
    val minY: Float, val maxY: Float,
    val minZ: Float, val maxZ: Float
) {
    /**
     * Midpoint of the X bounds, e.g. minX -2 and maxX 4 give 1.
     */
    val centerX: Float get() = (minX + maxX) / 2f
    val centerY: Float get() = (minY + maxY) / 2f
    val centerZ: Float get() = (minZ + maxZ) / 2f

    /**
     * Longest side of the bounding box, e.g. extents 6, 2 and 3 give 6.
     */
    val maxRange: Float
        get() = maxOf(maxX - minX, maxOf(maxY - minY, maxZ - minZ))

    companion object {
        // A zero-capacity buffer with all bounds at zero, so center and maxRange come out as 0.
        fun empty() = PointCloud(
            points = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder()).asFloatBuffer(),
            colors = null,
            pointCount = 0,
            hasColors = false,
            minX = 0f, maxX = 0f,
            minY = 0f, maxY = 0f,
            minZ = 0f, maxZ = 0f
        )
    }
}
