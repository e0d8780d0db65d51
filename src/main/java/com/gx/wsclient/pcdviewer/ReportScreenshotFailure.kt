/*
 * Shows a short toast with the exception message formatted into a string resource.
 */
package com.gx.wsclient.pcdviewer

import android.widget.Toast
import com.gx.wsclient.R

internal fun PcdViewerActivity.reportScreenshotFailure(e: Exception) {
  Toast.makeText(this, getString(R.string.screenshot_failed, e.message), Toast.LENGTH_SHORT).show()
}
