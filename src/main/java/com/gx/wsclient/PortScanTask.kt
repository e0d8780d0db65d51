package com.gx.wsclient

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore

internal class PortScanTask(
    private val semaphore: Semaphore,
    private val viewModel: WebSocketViewModel,
    private val index: Int,
    private val base: String,
    private val port: Int
) {

    suspend fun CoroutineScope.scan() {
        semaphore.acquire()
        try {
            // A cancelled scan skips the connect, and the finally block still releases the permit.
            if (!isActive) return
            try {
                Socket().use { socket ->
                    socket.connect(
                        InetSocketAddress("$base.$index", port),
                        800
                    )
                    val url = "ws://$base.$index:$port"
                    if (!viewModel.scanResults.contains(url)) {
                        viewModel.scanResults.add(url)
                        viewModel.scanDialogUrl.value = url
                        viewModel.showScanDialog.value = true
                    }
                }
            } catch (_: Exception) {
            }
            viewModel.scanProgress.value = index
        } finally {
            semaphore.release()
        }
    }

}
