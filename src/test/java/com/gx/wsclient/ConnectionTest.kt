/*
 * Exercises MainActivity's connection flows under Robolectric against a real stub control server
 * process, typing into the Compose fields and checking both the screen and the
 * WebSocketViewModel's message log and connection state. Each test instance starts its own server
 * on a free port, and tearDown disconnects the view model's manager before closing that server.
 * Where the stub cannot produce a state by itself, raw ServerSocket listeners stand in: one that
 * accepts but never answers holds a handshake open, and one with a full backlog makes scan
 * connects wait.
 */
package com.gx.wsclient

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = StubServer().start()
    /**
     * A getter, so each use goes through the current rule.activity, including after
     * scenario.recreate().
     */
    private val vm get() = ViewModelProvider(rule.activity)[WebSocketViewModel::class.java]

    @After
    fun tearDown() {
        vm.wsManager.disconnect()
        server.close()
    }

    /**
     * Matching only selectable nodes keeps the Connect nav item apart from the Connect button,
     * which connect() clicks with !isSelectable().
     */
    private fun navItem(label: String) = rule.onNode(isSelectable() and hasText(label))

    /**
     * With password null the field is left untouched, so whatever it already holds stays in place.
     */
    private fun connect(url: String = server.url, password: String? = server.password) {
        rule.type("Server URL", url)
        if (password != null) rule.type("Password", password)
        rule.onNode(hasText("Connect") and !isSelectable()).performClick()
    }

    @Test
    fun loginGoesToTheStatePageAndAWrongPasswordStaysOnConnect() {
        connect(password = "wrong")
        rule.waitForText("Login failed")
        rule.onNodeWithText("Server URL").assertIsDisplayed()
        // Disconnect closes the failed session before the second attempt with the right password.
        rule.onNodeWithText("Disconnect").performClick()

        connect()
        rule.waitForText("Status: Logged in")
        // "param" goes out after login and its reply's fields fill the table.
        rule.waitForText("robot-stub")
        // "[SEND] param" is logged by the dispatcher after sending, so its reply may be logged first.
        rule.waitUntil { vm.messages.contains("[SEND] param") }
        rule.onNodeWithText("Login failed").assertDoesNotExist()
    }

    @Test
    fun historyKeepsTheUrlAndThePasswordIsSaved() {
        // History is emptied first, so afterwards its first entry can only be this server's URL.
        vm.wsManager.getHistory().forEach(vm.wsManager::removeHistory)
        connect()
        rule.waitForText("Status: Logged in")
        rule.onNode(hasText("Disconnect")).performClick()
        rule.waitForText("Server URL")
        assertEquals(server.url, vm.wsManager.getHistory().first())

        // A new page starts with the saved password; the history entry fills the URL.
        rule.activityRule.scenario.recreate()
        // A wrong URL is typed first, so the login succeeds only if tapping the history entry
        // replaced it; the password field is never typed here.
        rule.type("Server URL", "ws://nowhere")
        rule.tap(server.url)
        rule.onNode(hasText("Connect") and !isSelectable()).performClick()
        rule.waitForText("Status: Logged in")
        rule.onNode(hasText("Disconnect")).performClick()

        rule.waitForText("Delete")
        rule.tap("Delete")
        rule.onNodeWithText("No history").assertIsDisplayed()
    }

    @Test
    fun statePageShowsParamAndHeartbeatFieldsAndDisconnects() {
        connect()
        rule.waitForText("robot-stub")
        rule.waitForText("uptime")
        rule.onNodeWithText("commands").assertIsDisplayed()
        rule.onNodeWithText("Disconnect").performClick()
        rule.waitForText("Server URL")
        rule.onNodeWithText("Status: Disconnected").assertIsDisplayed()
    }

    @Test
    fun debugPageLogsNewestFirstSendsCommandsAndPausesTheHeartbeat() {
        connect()
        rule.waitForText("Status: Logged in")
        navItem("Debug").performClick()
        rule.waitForText("[SEND] state")
        // Only the dispatcher's own lines have a fixed order; a reply comes in on another thread
        // and may be logged before the [SEND] line of its command. Newest first: login is older.
        val login = "[SEND] login${server.password}"
        rule.waitUntil { vm.messages.contains("[SEND] param") }
        // Newest first, so a larger index means an older line.
        assertTrue(vm.messages.indexOf(login) > vm.messages.indexOf("[SEND] param"))

        rule.type("Command", "hello")
        rule.onNodeWithText("Send").performClick()
        rule.waitForText("\"text\": \"hello\"")
        rule.waitUntil { vm.messages.contains("[SEND] hello") }
        assertTrue(vm.messages.indexOf("[SEND] hello") < vm.messages.indexOf(login))

        // The page's only toggleable node pauses the heartbeat; the first sleep lets any state
        // send already under way land, and the second sleep must add none.
        rule.onNode(isToggleable()).performClick()
        Thread.sleep(1500)
        rule.waitForIdle()
        val count = vm.messages.count { it == "[SEND] state" }
        Thread.sleep(2500)
        rule.waitForIdle()
        assertEquals(count, vm.messages.count { it == "[SEND] state" })
        rule.onNode(isToggleable()).performClick()
        // Toggling again resumes the heartbeat, so a new state send must appear within five
        // seconds.
        rule.waitUntil(5000) { vm.messages.count { it == "[SEND] state" } > count }
    }

    @Test
    fun disconnectWhileConnectingStaysDisconnected() {
        // This listener accepts the connection but does not answer until the test says so.
        ServerSocket(0).use { slow ->
            val url = "ws://127.0.0.1:${slow.localPort}"
            connect(url)
            // The TCP connection is accepted but no handshake reply is written, so the client
            // stays in Connecting.
            val dropped = slow.accept()
            rule.waitForText("Status: Connecting")
            rule.onNodeWithText("Disconnect").performClick()
            rule.waitForText("Status: Disconnected")
            dropped.close()
            // Closing the held socket after Disconnect must not move the state away from
            // DISCONNECTED within the following second.
            Thread.sleep(1000)
            assertEquals(ConnState.DISCONNECTED, vm.connectionState.value)

            // This time the handshake goes through to the server after the user disconnected.
            connect(url)
            val late = slow.accept()
            rule.waitForText("Status: Connecting")
            rule.onNodeWithText("Disconnect").performClick()
            rule.waitForText("Status: Disconnected")
            // Relays the late socket to the stub server in both directions, so the handshake
            // finishes after the user has already disconnected.
            Socket("127.0.0.1", server.port).use { upstream ->
                thread { late.getInputStream().copyTo(upstream.getOutputStream()) }
                // This ends when the server closes the connection.
                thread { upstream.getInputStream().copyTo(late.getOutputStream()) }.join(5000)
            }
            rule.waitForIdle()
            assertEquals(ConnState.DISCONNECTED, vm.connectionState.value)
            // No [SEND] line shows that the late connection never logged in.
            assertTrue(vm.messages.none { it.startsWith("[SEND]") })
        }
    }

    @Test
    fun reconnectGivesUpAfterFiveAttemptsThenRetriesOrReturns() {
        connect()
        rule.waitForText("Status: Logged in")
        server.stop()
        rule.waitForText("Reconnecting")
        // Forty seconds leave room for all five reconnect attempts before this text appears.
        rule.waitForText("连接失败", 40_000)
        rule.onNodeWithText("Server URL").assertIsDisplayed()
        rule.waitUntil { vm.messages.contains("[STATUS] Reconnect failed after 5 attempts") }

        // The port is fixed when StubServer is built, so the restarted server answers at the same
        // URL.
        server.start()
        // Retrying reaches the restarted server and the text goes away.
        rule.onNodeWithText("继续重试").performClick()
        rule.waitForText("Status: Logged in")
        rule.onNodeWithText("连接失败").assertDoesNotExist()

        server.stop()
        rule.waitForText("连接失败", 40_000)
        // The other choice gives up and returns to the connect page in the Disconnected state.
        rule.onNodeWithText("返回主界面").performClick()
        rule.waitForText("Status: Disconnected")
        rule.onNodeWithText("连接失败").assertDoesNotExist()
        rule.onNodeWithText("Server URL").assertIsDisplayed()
    }

    @Test
    fun scanFindsTheServerAndConnectsFromTheDialog() {
        rule.type("Subnet", "127.0.0")
        // A non-numeric port must keep the scan from starting at all.
        rule.type("Port", "x")
        rule.tap("Scan")
        rule.onNodeWithText("Scanned", substring = true).assertDoesNotExist()

        rule.type("Port", "${server.port}")
        rule.type("Password", server.password)
        rule.tap("Scan")
        rule.waitForText("Found a server at ${server.url}")
        // The found server is shown both in a status line and in the dialog; the dialog's own
        // Connect is picked by its dialog ancestor.
        rule.onNodeWithText("Found: ${server.url}").assertExists()
        rule.onAllNodesWithText("Connect").filterToOne(hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("Status: Logged in")
    }

    @Test
    fun stopEndsAScan() {
        // A listener on every loopback address whose backlog is full makes each connect wait for
        // its timeout, so the scan lasts long enough to be stopped.
        ServerSocket(freePort(), 1, InetAddress.getByName("0.0.0.0")).use { busy ->
            rule.type("Subnet", "127.0.0")
            rule.type("Port", "${busy.localPort}")
            rule.tap("Scan")
            // Progress above zero means probes have begun, so Stop interrupts a running scan.
            rule.waitUntil(5000) { vm.scanProgress.value > 0 }
            rule.tap("Stop")
            Thread.sleep(1500)
            val progress = vm.scanProgress.value
            Thread.sleep(1500)
            // Once in-flight probes have had time to finish, progress must stop changing and stay
            // below 254.
            assertEquals(progress, vm.scanProgress.value)
            assertTrue(progress < 254)
        }
    }
}
