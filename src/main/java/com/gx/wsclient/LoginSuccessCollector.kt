/*
 * On a true login result, clears the error, sets the flag for navigation to the main screen and
 * queues a "param" request; false is ignored.
 */
package com.gx.wsclient

import kotlinx.coroutines.flow.FlowCollector

internal class LoginSuccessCollector(private val viewModel: WebSocketViewModel) : FlowCollector<Boolean> {

    override suspend fun emit(success: Boolean) {
        if (!success) return
        viewModel.loginError.value = ""
        viewModel.navigateToMainState.value = true
        viewModel.wsManager.enqueue("param")
    }
}
