/*
 * Writes a point cloud to a timestamped file under the external cache's exports folder, in the
 * format picked by the extension. It then confirms the export and shares the file on the main
 * dispatcher, and any exception is shown as a failure toast instead.
 */
package com.gx.wsclient.pcdviewer

import android.widget.Toast
import com.gx.wsclient.R
import com.gx.wsclient.pcdviewer.parser.PointCloud
import com.gx.wsclient.pcdviewer.parser.PointCloudWriter
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PcdViewerActivity.exportPointCloud(ext: String, pc: PointCloud) {
    try {
        // The stamp has one-second resolution, so exports made within the same second get the same
        // filename.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val filename = "export_$timestamp.$ext"
        val dir = File(getExternalCacheDir(), "exports")
        dir.mkdirs()
        val file = File(dir, filename)
        when (ext) {
            "pcd" -> PointCloudWriter.writePcd(pc, file)
            "ply" -> PointCloudWriter.writePly(pc, file)
            "las" -> PointCloudWriter.writeLas(pc, file)
            "obj" -> PointCloudWriter.writeObj(pc, file)
        }
        // The toast and the share both touch the UI, so they run on the main dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(this@exportPointCloud, R.string.export_success, Toast.LENGTH_SHORT).show()
            val mime = when (ext) {
                "pcd", "ply", "las" -> "application/octet-stream"
                "obj" -> "text/plain"
                else -> "*/*"
            }
            shareFile(file, mime)
        }
    } catch (e: Exception) {
        // Failures also switch to the main dispatcher, so the error toast is shown from the UI
        // thread.
        withContext(Dispatchers.Main) {
            Toast.makeText(this@exportPointCloud, getString(R.string.export_failed, e.message), Toast.LENGTH_LONG).show()
        }
    }
}
