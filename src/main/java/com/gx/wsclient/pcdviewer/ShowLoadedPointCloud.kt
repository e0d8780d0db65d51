/*
 * Ends the loading state, then either hands a parsed cloud to the renderer, redraw and info panel,
 * or shows a loading-error toast when parsing gave null.
 */
package com.gx.wsclient.pcdviewer

import android.widget.Toast
import com.gx.wsclient.R
import com.gx.wsclient.pcdviewer.parser.PointCloud

internal suspend fun PcdViewerActivity.showLoadedPointCloud(pc: PointCloud?, filename: String) {
    showLoading(false)
    if (pc != null) {
        currentPointCloud = pc
        pointCloudView.renderer.setPointCloud(pc)
        pointCloudView.requestRender()
        updateInfo(filename, pc)
    } else {
        Toast.makeText(this@showLoadedPointCloud, R.string.error_loading, Toast.LENGTH_LONG).show()
    }
}
