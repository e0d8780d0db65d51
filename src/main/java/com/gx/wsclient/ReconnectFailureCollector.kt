/*
 * When a reconnect is reported as failed, inserts a status message at the top of the message list;
 * a false value does nothing.
 */
package com.gx.wsclient

import kotlinx.coroutines.flow.FlowCollector

internal class ReconnectFailureCollector(private val viewModel: WebSocketViewModel) : FlowCollector<Boolean> {

    override suspend fun emit(failed: Boolean) {
        if (failed) {
            viewModel.messages.add(0, "[STATUS] Reconnect failed after 5 attempts")
        }
    }
}
