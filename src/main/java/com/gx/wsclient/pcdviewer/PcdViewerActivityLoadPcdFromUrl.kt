/*
 * Downloads a file over HTTP GET into memory, reports download progress on the main thread, then
 * hands the bytes to the supplied parser. On the main thread it either installs the parsed cloud
 * in the view or shows a toast. Network reads block the calling thread, so callers must invoke
 * this from a background dispatcher. A non-200 status, a null parse result and any thrown
 * exception each end with the loading indicator hidden and a toast. The connection is disconnected
 * on every path.
 */
package com.gx.wsclient.pcdviewer

import android.widget.Toast
import com.gx.wsclient.R
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 从 URL 中定义的路径，下载文件到内存，并解析文件数据为 parser 层定义的 PointCloud 数据结构
 * @param urlString URL字符串
 * @param parser InputStream 转为 PointCloud 的 解析器
 * @param filename 文件名
 * */
suspend fun PcdViewerActivity.loadPcdFromUrlBody(urlString: String, parser: (InputStream) -> PointCloud?, filename: String){
    var connection: java.net.HttpURLConnection? = null
    try {
        val url = java.net.URL(urlString)
        connection = url.openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = 30000 // 30秒超时

        connection.readTimeout    = 30000 // 30秒

        connection.requestMethod = "GET"
        connection.connect()

        // Any status other than 200 counts as failure, including other 2xx codes such as 204 or
        // 206; the early return still runs the finally block.
        if (connection.responseCode != java.net.HttpURLConnection.HTTP_OK) {
            withContext(Dispatchers.Main) {
                showLoading(false)
                Toast.makeText(
                    this@loadPcdFromUrlBody,
                    getString(R.string.http_error, connection.responseCode),
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        // 获取文件大小
        val fileSize = connection.contentLength.toLong()
        // The whole body is buffered so the parser receives a complete in-memory stream; memory
        // use grows with file size.
        val outputStream = ByteArrayOutputStream()

        // use closes the response stream even if a read or progress update throws.
        connection.inputStream.use { input ->
            val buffer = ByteArray(8192)

            var totalBytesRead = 0L
            var lastProgressTime = System.currentTimeMillis()
            while (true) {
                val bytesRead = input.read(buffer)
                if (bytesRead == -1) break
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead

                // 报告进度（每200毫秒最多一次）
                val currentTime: Long = System.currentTimeMillis()
                // Strictly greater than 200 ms: with reads landing at 50, 150 and 250 ms after the
                // last report, only the 250 ms read reports, and the timer then resets.
                if (currentTime - lastProgressTime > 200) {
                    withContext(Dispatchers.Main) {
                        // fileSize is -1 when the response has no Content-Length, and that value
                        // is passed through unchanged.
                        updateDownloadProgress(totalBytesRead, fileSize)
                    }
                    lastProgressTime = currentTime
                }
            }

            // 最终进度
            withContext(Dispatchers.Main) {
                // Guarantees the final byte count is shown even when the last chunk fell inside
                // the throttle window.
                updateDownloadProgress(totalBytesRead, fileSize)
            }
        }

        // 解析到的点云数据
        // Parsing runs on the caller's dispatcher, not Main. Only UI updates switch to Main.
        val pointCloud = parser(ByteArrayInputStream(outputStream.toByteArray()))

        withContext(Dispatchers.Main) {
            showLoading(false)
            // A null from the parser means the bytes could not be turned into a point cloud.
            pointCloud?.let {
                currentPointCloud = it
                pointCloudView.renderer.setPointCloud(it)
                // The renderer gets the new cloud first, then a redraw is requested so it appears.
                pointCloudView.requestRender()
                updateInfo(filename, it)
            } ?: run {
                // 无法解析点云数据
                Toast.makeText(this@loadPcdFromUrlBody, R.string.error_loading, Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        // Covers malformed URLs, timeouts, read errors and parser exceptions; e.message may be
        // null.
        withContext(Dispatchers.Main) {
            showLoading(false)
            Toast.makeText(this@loadPcdFromUrlBody, getString(R.string.error_prefix, e.message), Toast.LENGTH_LONG).show()
        }
    } finally {
        connection?.disconnect()
    }

}
