/*
 * Checks MainActivity's navigation layout, and that its language and display-mode settings also
 * reach PcdViewerActivity. Layout is tested by visiting every page through its nav item and
 * comparing the items' positions. Settings are tested by choosing an option, then building a fresh
 * viewer activity and reading its toast or requested orientation.
 */
package com.gx.wsclient

import android.content.pm.ActivityInfo
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.gx.wsclient.pcdviewer.PcdViewerActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun navItem(label: String) = rule.onNode(isSelectable() and hasText(label))

    /** Opens every page through its nav item; returns the items' top-left corners. */
    private fun visitAllPages(labels: List<String>) =
        labels.zip(listOf("Server URL", "Status: Disconnected", "Point cloud folder URL", "Heartbeat", "frps address"))
            .map { (label, pageText) ->
                val corner = navItem(label).fetchSemanticsNode().boundsInRoot.topLeft
                navItem(label).performClick()
                rule.onNodeWithText(pageText, substring = true).assertIsDisplayed()
                corner
            }

    @Test
    fun startsOnConnectWithFiveNavItemsInABottomBar() {
        rule.onNodeWithText("Server URL").assertIsDisplayed()
        val corners = visitAllPages(listOf("Connect", "State", "Point cloud", "Debug", "FRP"))
        // A bottom bar: one row, left to right.
        assertEquals(1, corners.map { it.y }.distinct().size)
        assertEquals(corners.sortedBy { it.x }, corners)
    }

    @Test
    @Config(qualifiers = "w800dp-h1000dp")
    fun wideScreenUsesARail() {
        val corners = visitAllPages(listOf("Connect", "State", "Point cloud", "Debug", "FRP"))
        // A rail: one column, top to bottom.
        assertEquals(1, corners.map { it.x }.distinct().size)
        assertEquals(corners.sortedBy { it.y }, corners)
    }

    @Test
    fun chosenLanguageAppliesToBothActivitiesAndAutoFollowsTheSystem() {
        rule.tap("中文")
        rule.waitForIdle()
        navItem("点云").assertIsDisplayed()
        navItem("调试").assertIsDisplayed()
        // The viewer is built after the choice, so its toast shows that the choice carries over to
        // the second activity.
        assertEquals("没有可导出的点云", viewerExportToast())

        rule.tap("Русский")
        rule.waitForIdle()
        navItem("Облако точек").assertIsDisplayed()
        assertEquals("Нет облака точек для экспорта", viewerExportToast())

        // At this point the automatic option is labelled in Russian; choosing it returns the nav
        // to English, the test's system language.
        rule.tap("Авто")
        rule.waitForIdle()
        navItem("Point cloud").assertIsDisplayed()
    }

    @Test
    fun chosenDisplayModeAppliesToBothActivities() {
        rule.tap("Landscape")
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rule.activity.requestedOrientation)
        Robolectric.buildActivity(PcdViewerActivity::class.java).setup().use {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, it.get().requestedOrientation)
        }
        // The second node with this text is tapped; choosing it sets the requested orientation
        // back to unspecified.
        rule.tap("Auto", 1)
        rule.waitForIdle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
    }

    /** The viewer's Export with no cloud loaded shows a toast in the viewer's language. */
    private fun viewerExportToast(): String =
        Robolectric.buildActivity(PcdViewerActivity::class.java).setup().use {
            it.get().findViewById<android.view.View>(R.id.btnExport).performClick()
            // Idling the main looper lets the click's toast be shown before it is read.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()
        }
}
