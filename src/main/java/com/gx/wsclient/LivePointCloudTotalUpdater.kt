/*
 * Adds the UAV cloud to the shared list of loaded clouds and recomputes the point total over the
 * whole list, leaving the frame count and status unchanged.
 */
package com.gx.wsclient

import com.gx.wsclient.pcdviewer.parser.PointCloud
import kotlinx.coroutines.CoroutineScope

internal class LivePointCloudTotalUpdater(
    private val viewModel: WebSocketViewModel,
    private val uavPc: PointCloud
) {

    suspend fun CoroutineScope.invoke() {
        viewModel.loadedPointClouds.add(uavPc)
        viewModel.livePointCloudTotalPoints.value =
            viewModel.loadedPointClouds.sumOf { it.pointCount }
    }

}
