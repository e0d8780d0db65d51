/*
 * Fetches a PCD file with an HTTP GET and parses it into a point cloud, returning null instead of
 * throwing on any failure.
 */
package com.gx.wsclient

import com.gx.wsclient.pcdviewer.parser.PcdParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope

internal class PcdDownloader(private val urlString: String) {

    suspend fun CoroutineScope.download(): PointCloud? {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                requestMethod = "GET"
            }
            connection.connect()
            // Only status 200 is parsed; any other code, even another 2xx, yields null.
            if (connection.responseCode == 200) {
                // The whole body is read into memory before parsing, and use closes the stream.
                val data = connection.inputStream.use { it.readBytes() }
                PcdParser.parse(ByteArrayInputStream(data))
            } else null
        } catch (_: Exception) {
            null
        } finally {
            // Runs on success, on a non-200 status and after a caught exception alike.
            connection?.disconnect()
        }
    }

}
