/*
 * Tests the point cloud page and the FRP page against the stub server. The server serves a
 * temporary copy of the stub frames over HTTP on its WebSocket port, so a test can add a frame
 * between refreshes. The FRP tests copy a stub frpc into the app's files dir, start a tunnel to
 * the server, log in through it, and check that Stop closes it.
 */
package com.gx.wsclient

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.gx.wsclient.pcdviewer.PcdViewerActivity
import java.io.File
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PointCloudAndFrpTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A per-test copy, so adding 3.pcd below leaves stubs/data as it was.
     */
    private val dataDir = Files.createTempDirectory("frames").toFile().also { dir ->
        listOf("uav.pcd", "1.pcd", "2.pcd").forEach { File("stubs/data", it).copyTo(File(dir, it)) }
    }
    private val server = StubServer(dataDir = dataDir).start()
    private val vm get() = ViewModelProvider(rule.activity)[WebSocketViewModel::class.java]

    @After
    fun tearDown() {
        vm.stopFrp()
        vm.wsManager.disconnect()
        server.close()
    }

    private fun navItem(label: String) = rule.onNode(isSelectable() and hasText(label))

    @Test
    fun refreshLoadsUavThenOnlyNewFramesAndOpensTheNewestInTheViewer() {
        navItem("Point cloud").performClick()
        val folder = "http://127.0.0.1:${server.port}"
        rule.type("Point cloud folder URL", folder)
        rule.onNodeWithText("Refresh").performClick()
        // uav.pcd has 4 points, 1.pcd 3 and 2.pcd 5; the uav cloud is no frame.
        rule.waitForText("Frames: 2")
        // 4 + 3 + 5 = 12 points, and the newest frame, 2.pcd, is the one shown.
        rule.waitForText("Total points: 12")
        rule.waitForText("Status: Frame 2 loaded (5 points)")

        File("stubs/data/3.pcd").copyTo(File(dataDir, "3.pcd"))
        rule.onNodeWithText("Refresh").performClick()
        rule.waitForText("Frames: 3")
        // 14 − 12 means 3.pcd adds 2 points; four loaded clouds are uav plus three frames, each
        // held once.
        rule.waitForText("Total points: 14")
        assertEquals(4, vm.loadedPointClouds.size)

        rule.onNodeWithText("Open in viewer").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The viewer gets the newest frame's URL under the folder, not a local copy.
        assertEquals("$folder/3.pcd", intent.dataString)
        assertEquals(PcdViewerActivity::class.java.name, intent.component?.className)
    }

    @Test
    fun frpStartTunnelsTheServerAndStopClosesIt() {
        val frpc = File(rule.activity.filesDir, "frpc")
        // overwrite replaces a copy already in filesDir, and the executable bit lets the copy be
        // started as a process.
        File("stubs/frpc").copyTo(frpc, overwrite = true)
        frpc.setExecutable(true)
        val remote = freePort()
        rule.type("Server URL", server.url)
        navItem("FRP").performClick()
        rule.type("frps address", "127.0.0.1")
        rule.type("Server ws port", "${server.port}")
        rule.type("ws remote port", "$remote")
        rule.type("ssh remote port", "${freePort()}")
        rule.tap("Start")
        rule.waitForText("Status: Running")
        // The log line maps the remote port on the frps side to the server's local port.
        rule.waitForText("[ws] start proxy success: 127.0.0.1:$remote -> 127.0.0.1:${server.port}")
        rule.waitForText("[ssh] start proxy success")

        navItem("Connect").performClick()
        // Logging in through the remote port shows that the tunnel carries the WebSocket traffic.
        rule.type("Server URL", "ws://127.0.0.1:$remote")
        rule.type("Password", server.password)
        rule.onNode(hasText("Connect") and !isSelectable()).performClick()
        rule.waitForText("Status: Logged in")
        vm.wsManager.disconnect()

        navItem("FRP").performClick()
        rule.tap("Stop")
        rule.waitForText("Status: Stopped")
        Thread.sleep(500)
        // After Stop and a short wait, nothing may accept connections on the remote port any more.
        assertThrows(Exception::class.java) { Socket("127.0.0.1", remote).close() }
    }

    @Test
    fun frpStartWithoutTheExecutableShowsWhereToPlaceIt() {
        val frpc = File(rule.activity.filesDir, "frpc")
        // Deleted so that starting must fail with a hint naming this path, and the status stays
        // Stopped.
        frpc.delete()
        navItem("FRP").performClick()
        rule.tap("Start")
        rule.onNodeWithText("frpc not found").assertExists()
        rule.onNodeWithText("Place the frpc executable at ${frpc.path}").assertExists()
        rule.onNodeWithText("Status: Stopped").assertExists()
    }
}
