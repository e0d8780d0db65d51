/*
 * Hands the screenshot file straight to the activity's shareImage.
 */
package com.gx.wsclient.pcdviewer

import java.io.File

internal fun PcdViewerActivity.shareScreenshot(file: File) {
  shareImage(file)
}
