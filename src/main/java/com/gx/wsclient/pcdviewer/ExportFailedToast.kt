/*
 * Shows a long toast built from the export_failed string, filled in with the exception's message.
 */
package com.gx.wsclient.pcdviewer

import android.widget.Toast
import com.gx.wsclient.R

private suspend fun PcdViewerActivity.exportFailedToast(e: Exception) {
    Toast.makeText(
        this@exportFailedToast,
        getString(R.string.export_failed, e.message),
        Toast.LENGTH_LONG
    ).show()
}
