/*
 * Reads the shared download counter and passes it, with the total size, to updateDownloadProgress.
 */
package com.gx.wsclient.pcdviewer

import kotlin.jvm.internal.Ref

private suspend fun PcdViewerActivity.downloadProgressReport(downloaded: Ref.LongRef, totalSize: Long) {
    updateDownloadProgress(downloaded.element, totalSize)
}
