/*
 * Robolectric tests that drive PcdViewerActivity through its buttons, touch events and intents,
 * and that also call the renderer's static helpers directly. Each test starts from the controller
 * that viewer() returns and acts on the activity with click() or with MotionEvents built by
 * touch(). It then reads the result back from the renderer, from the share Intent caught by
 * nextShare(), or from the files written under the cache directories. The export test parses every
 * written file back and compares it with the loaded cloud. So the writers and the parsers must
 * agree on point order and colour scale.
 */
package com.gx.wsclient.pcdviewer

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.gx.wsclient.R
import com.gx.wsclient.pcdviewer.parser.LasParser
import com.gx.wsclient.pcdviewer.parser.ObjParser
import com.gx.wsclient.pcdviewer.parser.PcdParser
import com.gx.wsclient.pcdviewer.parser.PlyParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import com.gx.wsclient.pcdviewer.ui.PointCloudRenderer
import com.gx.wsclient.pcdviewer.ui.PointCloudView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.FloatBuffer

/**
 * Copies a cloud's positions, or its colours when colours is true, into a plain array for
 * assertArrayEquals. get(index) reads by absolute index up to limit(), so the buffer's position is
 * left unchanged. Asking for the colours of a cloud whose colors is null throws
 * NullPointerException.
 */
fun PointCloud.floats(colours: Boolean = false): FloatArray {
    val b = if (colours) colors!! else points
    return FloatArray(b.limit()) { b.get(it) }
}

@RunWith(RobolectricTestRunner::class)
class ViewerToolsTest {

    /**
     * Builds one MotionEvent with a finger pointer for each x, y pair in xy, with pointer ids 0,
     * 1, … in order. For example, touch(ACTION_MOVE, 100f, 100f, 600f, 100f) is two fingers 500
     * pixels apart. An odd trailing value is dropped by the integer division.
     */
    private fun touch(action: Int, vararg xy: Float): MotionEvent {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f } }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
    }

    /**
     * Polls until an activity is started and checks that it is a chooser. Returns the Intent
     * wrapped inside it, whose type and EXTRA_STREAM are what the share carries.
     */
    private fun PcdViewerActivity.nextShare(): Intent {
        var chooser: Intent? = null
        waitUntil { shadowOf(this).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun startsWithItsViewsAndBackFinishes() {
        val a = viewer().get()
        assertTrue(a.findViewById<View>(R.id.pointCloudView) is PointCloudView)
        assertTrue(a.findViewById<View>(R.id.progressBar) is ProgressBar)
        assertTrue(a.findViewById<View>(R.id.infoText) is TextView)
        val buttons = listOf(R.id.btnBack, R.id.btnOpenFile, R.id.btnOpenUrl, R.id.btnReset, R.id.btnColor, R.id.btnAxes,
            R.id.btnScreenshot, R.id.btnExport)
        assertTrue(buttons.all { a.findViewById<View>(it) is ImageButton })
        a.click(R.id.btnBack)
        assertTrue(a.isFinishing)
    }

    @Test
    fun gesturesAndButtonsChangeTheView() {
        val controller = viewer()
        val a = controller.get()
        val view = a.pointCloudView
        val r = view.renderer
        val start = r.mvpMatrix(1.5f)

        // A one-finger drag of 50 by 20 pixels must add 15 to yaw and 6 to pitch, which is 0.3 per
        // pixel on both axes.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10f, 10f))
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60f, 30f))
        assertEquals(PointCloudRenderer.DEFAULT_YAW + 15f, r.yaw, 1e-4f)
        assertEquals(PointCloudRenderer.DEFAULT_PITCH + 6f, r.pitch, 1e-4f)
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60f, 30f))

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100f, 100f))
        // The second finger goes down at x 500, 400 pixels from the first, and the action carries
        // pointer index 1 in its index bits.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 100f, 500f, 100f))
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100f, 100f, 600f, 100f))
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100f, 100f, 700f, 100f))
        // 1.2 is the last span, 600, over the previous move's 500, not over the 400 at pointer
        // down. Yaw keeps the drag's value, so the two-finger moves did not rotate.
        assertEquals(1.2f, r.zoom, 1e-4f)
        assertEquals(PointCloudRenderer.DEFAULT_YAW + 15f, r.yaw, 1e-4f)
        assertFalse(start.contentEquals(r.mvpMatrix(1.5f)))

        a.click(R.id.btnReset)
        // Reset must restore the starting matrix exactly, with zero tolerance.
        assertArrayEquals(start, r.mvpMatrix(1.5f), 0f)
        // After one click each, the axes are hidden and height colouring is on.
        a.click(R.id.btnAxes)
        assertFalse(r.showAxes)
        a.click(R.id.btnColor)
        assertTrue(r.colorByHeight)

        // Centred on (1, 0, 2) and scaled by 2 / maxRange (4); file red, by height blue to red.
        val pc = PointCloud(FloatBuffer.wrap(floatArrayOf(0f, 0f, 0f, 2f, 0f, 4f)), FloatBuffer.wrap(floatArrayOf(1f, 0f, 0f, 1f, 0f, 0f)),
            2, true, 0f, 2f, 0f, 0f, 0f, 4f)
        // Reads the interleaved buffer, six floats per vertex (x y z, then r g b), into an array
        // sized by its capacity.
        fun data(p: PointCloud, byHeight: Boolean) = PointCloudRenderer.vertexData(p, byHeight).let { b -> FloatArray(b.capacity()) { b.get(it) } }
        // Centre (1, 0, 2), scale 2 / 4 = 0.5: (0, 0, 0) becomes (-0.5, 0, -1) and (2, 0, 4)
        // becomes (0.5, 0, 1). By height, the first point is blue and the second red.
        val byHeight = floatArrayOf(-0.5f, 0f, -1f, 0f, 0f, 1f, 0.5f, 0f, 1f, 1f, 0f, 0f)
        assertArrayEquals(floatArrayOf(-0.5f, 0f, -1f, 1f, 0f, 0f, 0.5f, 0f, 1f, 1f, 0f, 0f), data(pc, false), 1e-6f)
        assertArrayEquals(byHeight, data(pc, true), 1e-6f)
        // A cloud without colours falls back to the height colours even when byHeight is false.
        assertArrayEquals(byHeight, data(pc.copy(colors = null, hasColors = false), false), 1e-6f)
        controller.pause().stop().destroy()
    }

    @Test
    fun screenshotIsSavedAsPngAndShared() {
        // Two GL rows, bottom (red) first, come out top row first as ARGB.
        val rgba = byteArrayOf(-1, 0, 0, -1, 0, 0, -1, -1)
        // Width 1, height 2. The first GL row, bytes 255 0 0 255, is red and comes out last. The
        // second row, 0 0 255 255, is blue and comes out first. Each is packed as alpha, red,
        // green, blue.
        assertArrayEquals(intArrayOf(0xFF0000FF.toInt(), 0xFFFF0000.toInt()), PointCloudRenderer.rgbaToArgbFlipped(rgba, 1, 2))

        val a = viewer().get()
        // Calls the listener directly with a blank bitmap, so no GL frame is needed to reach the
        // save-and-share path.
        a.pointCloudView.renderer.screenshotListener!!(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        val send = a.nextShare()
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI must use the FileProvider authority and map onto the single file under
        // externalCacheDir/screenshots. Bytes 1 to 3 of any PNG file spell PNG.
        assertEquals("content://com.gx.wsclient.fileprovider", "${uri.scheme}://${uri.authority}")
        val png = File(a.externalCacheDir, "screenshots").listFiles()!!.single()
        assertEquals("/screenshots/${png.name}", uri.path)
        assertTrue(png.name.endsWith(".png"))
        assertEquals("PNG", String(png.readBytes(), 1, 3))
    }

    @Test
    fun exportWritesEachFormatThatParsesBack() {
        val controller = viewer()
        val a = controller.get()
        a.click(R.id.btnExport)
        // With no cloud loaded, export only shows the no_points toast.
        assertEquals(a.getString(R.string.no_points), toast())

        val source = File(a.cacheDir, "c.ply").apply { writeText(PLY) }
        // The cloud arrives through an ACTION_VIEW intent, like any opened file, and the test
        // waits until currentPointCloud is set.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(source)))
        waitUntil { a.currentPointCloud != null }
        val pc = a.currentPointCloud!!
        val formats = listOf(
            Triple("pcd", "application/octet-stream", PcdParser::parse), Triple("ply", "application/octet-stream", PlyParser::parse),
            Triple("obj", "text/plain", ObjParser::parse), Triple("las", "application/octet-stream", LasParser::parse)
        )
        // Index i picks the i-th item of the export dialog, so this list must follow the dialog's
        // order: pcd, ply, obj, las.
        for ((i, format) in formats.withIndex()) {
            val (ext, mime, parse) = format
            a.click(R.id.btnExport)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i)
            assertEquals(mime, a.nextShare().type)
            assertEquals(a.getString(R.string.export_success), toast())
            // Each export leaves one file per extension under externalCacheDir/exports. Parsing it
            // back must give the same points and colours, in the same order, within 1e-4.
            val file = File(a.externalCacheDir, "exports").listFiles()!!.single { it.extension == ext }
            val back = file.inputStream().use(parse)!!
            assertArrayEquals(ext, pc.floats(), back.floats(), 1e-4f)
            assertArrayEquals(ext, pc.floats(true), back.floats(true), 1e-4f)
        }
    }
}
