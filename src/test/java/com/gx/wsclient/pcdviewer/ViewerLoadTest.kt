/*
 * Tests how PcdViewerActivity loads clouds: from a picked file, from a shared content URI, and
 * from HTTP URLs given by a VIEW intent, the URL dialog or a new intent. Each load runs off the
 * main thread, so the helpers pump the main looper until the info text or a toast shows the
 * outcome. The inline PCD and PLY texts give known point counts and bounds to compare against.
 */
package com.gx.wsclient.pcdviewer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.gx.wsclient.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress

/**
 * Three points spanning x 0 to 2, y -1 to 2 and z 0 to 3, the bounds the info text must report.
 */
const val PCD = "# .PCD v0.7\nFIELDS x y z\nSIZE 4 4 4\nTYPE F F F\nCOUNT 1 1 1\nWIDTH 3\nHEIGHT 1\nPOINTS 3\nDATA ascii\n" +
    "0 0 0\n1 2 3\n2 -1 0.5\n"
/**
 * Two vertices, each with a colour.
 */
const val PLY = "ply\nformat ascii 1.0\nelement vertex 2\nproperty float x\nproperty float y\nproperty float z\n" +
    "property uchar red\nproperty uchar green\nproperty uchar blue\nend_header\n0 0 0 255 0 0\n1 2 3 0 255 0\n"

/** Runs the main looper until [done] holds; the viewer parses and downloads on Dispatchers.IO. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails after ten seconds instead of waiting forever.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun viewer(intent: Intent? = null): ActivityController<PcdViewerActivity> {
    // FileProvider keeps its roots in a static map, but each Robolectric test has its own cache dir.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(PcdViewerActivity::class.java, intent).setup()
}
fun PcdViewerActivity.info() = findViewById<TextView>(R.id.infoText).text.toString()
fun PcdViewerActivity.click(id: Int) = findViewById<View>(id).performClick()
fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

@RunWith(RobolectricTestRunner::class)
class ViewerLoadTest {

    private fun pick(a: PcdViewerActivity, file: File) {
        a.click(R.id.btnOpenFile)
        // The click must start an ACTION_OPEN_DOCUMENT request; it is answered with a file URI, as
        // the picker would answer it.
        val request = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun openFileShowsTheCloudAndAFailureKeepsIt() {
        val a = viewer().get()
        pick(a, File(a.cacheDir, "cloud.pcd").apply { writeText(PCD) })
        waitUntil { a.info().startsWith("File:") }
        assertEquals("File: cloud.pcd\nPoints: 3\nX: 0.00 ~ 2.00\nY: -1.00 ~ 2.00\nZ: 0.00 ~ 3.00", a.info())
        assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
        // Kept so the check below can confirm by identity that the failed load does not replace
        // it.
        val shown = a.currentPointCloud

        pick(a, File(a.cacheDir, "broken.pcd").apply { writeText("no header here") })
        // An unparsable header ends in the error_loading toast.
        waitUntil { toast() == a.getString(R.string.error_loading) }
        assertSame(shown, a.currentPointCloud)
        assertEquals("File: cloud.pcd", a.info().lines()[0])
    }

    @Test
    fun sharedContentUriLoads() {
        val app = viewer().get()
        val file = File(app.externalCacheDir, "exports/shared.ply").apply { parentFile!!.mkdirs(); writeText(PLY) }
        // The authority must match the app's provider, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(app, "com.gx.wsclient.fileprovider", file)
        // The name still comes from the provider; the bytes are handed over directly, because
        // ParcelFileDescriptor needs --add-opens java.base/java.io under Java 17.
        shadowOf(app.contentResolver).registerInputStream(uri, PLY.byteInputStream())
        // A second viewer receives the URI as an ACTION_SEND stream extra.
        val a = viewer(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).get()
        waitUntil { a.info().startsWith("File:") }
        assertEquals("File: shared.ply\nPoints: 2", a.info().lines().take(2).joinToString("\n"))
    }

    @Test
    fun urlsLoadFromViewIntentsAndTheDialog() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = mapOf("/x.ply" to PLY, "/y.obj" to "v 1 1 1\nv 4 5 6\nv 0 0 0\n")[ex.requestURI.path]
                // A length of -1 sends the 404 with no body.
                if (body == null) ex.sendResponseHeaders(404, -1) else {
                    ex.sendResponseHeaders(200, body.length.toLong())
                    ex.responseBody.write(body.toByteArray())
                }
                ex.close()
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val controller = viewer(Intent(Intent.ACTION_VIEW, Uri.parse("$base/x.ply")))
            val a = controller.get()
            waitUntil { a.info().startsWith("File:") }
            assertEquals("File: x.ply\nPoints: 2", a.info().lines().take(2).joinToString("\n"))

            a.click(R.id.btnOpenUrl)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText("$base/y.obj?v=1#top")
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil { a.info().startsWith("File: y.obj") }
            assertEquals("Points: 3", a.info().lines()[1])

            // A new intent to the running viewer; the 404 must surface in the http_error toast and
            // leave the progress bar hidden.
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$base/missing.las")))
            waitUntil { toast() == a.getString(R.string.http_error, 404) }
            assertEquals(View.GONE, a.findViewById<View>(R.id.progressBar).visibility)
        } finally {
            server.stop(0)
        }
    }
}
