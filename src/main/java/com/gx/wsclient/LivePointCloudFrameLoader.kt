/*
 * Adds one received frame's cloud to the view model's shared list, then refreshes the frame count,
 * the point total and the status text from that list.
 */
package com.gx.wsclient

import com.gx.wsclient.pcdviewer.parser.PointCloud
import kotlinx.coroutines.CoroutineScope

internal class LivePointCloudFrameLoader(
    private val viewModel: WebSocketViewModel,
    private val pc: PointCloud,
    private val frameNumber: Int
) {

    suspend fun CoroutineScope.invoke() {
        viewModel.loadedPointClouds.add(pc)
        // The UAV cloud, when loaded, is not counted as a frame
        viewModel.livePointCloudFrameCount.value =
            (viewModel.loadedPointClouds.size - if (viewModel.loadedFrameKeys.contains("uav")) 1 else 0)
        // Unlike the frame count, this sum includes the UAV cloud if it is in the list.
        viewModel.livePointCloudTotalPoints.value =
            viewModel.loadedPointClouds.sumOf { it.pointCount }
        viewModel.livePointCloudStatus.value =
            "Frame $frameNumber loaded (${pc.pointCount} points)"
    }
}
