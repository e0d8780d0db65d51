/*
 * Hides the loading indicator, then shows a long toast with the error_prefix string and the
 * exception's message.
 */
package com.gx.wsclient.pcdviewer

import android.widget.Toast
import com.gx.wsclient.R

internal suspend fun PcdViewerActivity.showLoadFailure(e: Exception) {
    showLoading(false)
    Toast.makeText(
        this@showLoadFailure,
        getString(R.string.error_prefix, e.message),
        Toast.LENGTH_LONG
    ).show()
}
