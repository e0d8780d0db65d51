/*
 * Shared test helpers: a stub control server run as a python3 child process, a free-port finder,
 * and Compose test shortcuts for waiting on text, tapping and typing.
 */
package com.gx.wsclient

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import java.io.File
import java.net.ServerSocket

/** Runs stubs/control_server.py on 127.0.0.1 at a free port. */
class StubServer(val password: String = "secret", private val dataDir: File = File("stubs/data")) : AutoCloseable {
    /**
     * Chosen once per instance, so stop followed by start keeps the same port and URL.
     */
    val port = freePort()
    val url get() = "ws://127.0.0.1:$port"
    private var process: Process? = null

    fun start() = apply {
        val p = ProcessBuilder("python3", "stubs/control_server.py", "$port", password, dataDir.path)
            .redirectErrorStream(true).start()
        // Reading the first output line blocks until the server reports it is up; with stderr
        // merged, a crash at startup yields null or other text and fails the check.
        check(p.inputStream.bufferedReader().readLine()?.startsWith("control server") == true)
        process = p
    }

    fun stop() {
        process?.destroy()
        // Waiting for the exit lets a following start bind the same port.
        process?.waitFor()
        process = null
    }

    override fun close() = stop()
}

fun freePort() = ServerSocket(0).use { it.localPort }

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Scrolls the page to the node with [text] and clicks it, as a user would. */
fun SemanticsNodeInteractionsProvider.tap(text: String, index: Int = 0) =
    onAllNodesWithText(text)[index].performScrollTo().performClick()

/** Replaces the text of the field labelled [label]. */
fun SemanticsNodeInteractionsProvider.type(label: String, text: String) =
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
