/*
 * Shows the success toast, then shares the file with a MIME type taken from its extension: binary
 * for pcd, ply and las, plain text for obj, and a wildcard otherwise.
 */
package com.gx.wsclient.pcdviewer

import android.widget.Toast
import com.gx.wsclient.R
import java.io.File

private suspend fun PcdViewerActivity.exportSuccessShare(file: File, ext: String) {
    Toast.makeText(this@exportSuccessShare, R.string.export_success, Toast.LENGTH_SHORT)
        .show()
    val mime = when (ext) {
        "pcd", "ply", "las" -> "application/octet-stream"
        "obj" -> "text/plain"
        else -> "*/*"
    }
    shareFile(file, mime)
}
