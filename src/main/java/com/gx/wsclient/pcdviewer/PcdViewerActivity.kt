/*
 * Shows a 3D point cloud loaded from a picked document, from a shared or viewed intent, or from a
 * typed URL, and lets the user reset the view, switch colouring, toggle axes, take a screenshot
 * and export the cloud. Both load paths pick a parser from the file name's extension, read the
 * stream on the IO dispatcher and switch back to the main thread to update the UI. The toolbar
 * buttons act on pointCloudView.renderer and then call requestRender so the change is redrawn.
 * Every view is a lateinit bound in onCreate, so onCreate must run before any handler. Screenshots
 * and exports are written to files and handed to other apps through FileProvider URIs.
 */
package com.gx.wsclient.pcdviewer

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.gx.wsclient.LanguageManager
import com.gx.wsclient.OrientationManager
import com.gx.wsclient.R
import com.gx.wsclient.pcdviewer.parser.LasParser
import com.gx.wsclient.pcdviewer.parser.ObjParser
import com.gx.wsclient.pcdviewer.parser.PcdParser
import com.gx.wsclient.pcdviewer.parser.PlyParser
import com.gx.wsclient.pcdviewer.parser.PointCloud
import com.gx.wsclient.pcdviewer.ui.PointCloudView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements PointCloudView.ScreenshotListener so that onScreenshotReady can receive the captured
 * bitmap.
 */
class PcdViewerActivity : ComponentActivity(), PointCloudView.ScreenshotListener {

    internal lateinit var pointCloudView: PointCloudView
    private lateinit var progressBar: ProgressBar
    private lateinit var infoText: TextView

    // Button references
    private lateinit var btnBack: ImageButton
    private lateinit var btnOpenFile: ImageButton
    private lateinit var btnOpenUrl: ImageButton
    private lateinit var btnReset: ImageButton
    private lateinit var btnColor: ImageButton
    private lateinit var btnAxes: ImageButton
    private lateinit var btnScreenshot: ImageButton
    private lateinit var btnExport: ImageButton

    /**
     * Stays null until a cloud has been loaded; exportPointCloud shows a toast and stops while it
     * is null.
     */
    internal var currentPointCloud: PointCloud? = null

    /**
     * The launcher is registered as a field initializer because the Activity Result API requires
     * registration before the activity reaches STARTED. A cancelled picker returns a null uri, and
     * nothing is loaded.
     */
    private val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let { loadPcdFromUri(it) }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through LanguageManager before the activity uses it, so resources
        // resolve through the wrapped context.
        super.attachBaseContext(LanguageManager.applyLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationManager.applyOrientation(this)
        setContentView(R.layout.activity_pcd_viewer)

        // Initialize views
        pointCloudView = findViewById(R.id.pointCloudView)
        progressBar = findViewById(R.id.progressBar)
        infoText = findViewById(R.id.infoText)
        btnBack = findViewById(R.id.btnBack)
        btnOpenFile = findViewById(R.id.btnOpenFile)
        btnOpenUrl = findViewById(R.id.btnOpenUrl)
        btnReset = findViewById(R.id.btnReset)
        btnColor = findViewById(R.id.btnColor)
        btnAxes = findViewById(R.id.btnAxes)
        btnScreenshot = findViewById(R.id.btnScreenshot)
        btnExport = findViewById(R.id.btnExport)

        // Setup toolbar
        setupToolbar()

        // Setup buttons
        setupButtons()

        // Handle incoming intent
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Incoming intents on an existing instance go through the same routing as the launch
        // intent, so a new share or view replaces the shown cloud.
        intent?.let { handleIntent(it) }
    }

    private fun setupToolbar() {
        btnBack.setOnClickListener { finish() }
    }



    override fun onResume() {
        super.onResume()
        // The view's lifecycle is forwarded so that it pauses and resumes together with the
        // activity.
        pointCloudView.onResume()
    }

    override fun onPause() {
        super.onPause()
        pointCloudView.onPause()
    }

    private fun setupButtons() {
        btnOpenFile.setOnClickListener {
            openDocumentLauncher.launch(arrayOf("*/*"))
        }

        btnOpenUrl.setOnClickListener {
            showUrlDialog()
        }

        btnReset.setOnClickListener {
            pointCloudView.renderer.resetView()
            pointCloudView.requestRender()
        }

        btnColor.setOnClickListener {
            pointCloudView.renderer.toggleColorMode()
            pointCloudView.requestRender()
        }

        btnAxes.setOnClickListener {
            // Toggles the flag on the renderer itself, so its state lives in the renderer and not
            // in the activity.
            pointCloudView.renderer.showAxes = !pointCloudView.renderer.showAxes
            pointCloudView.requestRender()
        }

        btnScreenshot.setOnClickListener {
            takeScreenshotAndShare()
        }

        btnExport.setOnClickListener {
            exportPointCloud()
        }
    }

    private fun handleIntent(intent: Intent) {
        // Actions other than these three are ignored, so the viewer opens empty.
        when (intent.action) {
            Intent.ACTION_SEND -> {
                // Handle shared file
                val uri: Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
                uri?.let { loadPcdFromUri(it) }
            }
            Intent.ACTION_VIEW -> {
                // Handle opened file or URL
                val uri: Uri? = intent.data
                uri?.let {
                    // Only http and https URIs are downloaded; any other scheme, such as content
                    // or file, goes through the ContentResolver.
                    if (it.scheme == "http" || it.scheme == "https") {
                        // It's a URL
                        loadPcdFromUrl(it.toString())
                    } else {
                        // It's a file
                        loadPcdFromUri(it)
                    }
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                // Only the first URI of a multi-file share is loaded, and the rest are dropped.
                uris?.firstOrNull()?.let { loadPcdFromUri(it) }
            }
        }
    }

    private fun loadPcdFromUri(uri: Uri) {
        // The name is resolved on the calling thread before the coroutine starts. If it has no
        // recognised extension, including the "unknown" fallback, the PCD parser is used.
        val filename = getFileName(uri)
        showLoading(true)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val inputStream: InputStream? = contentResolver.openInputStream(uri)
                // use closes the stream whether parsing succeeds or throws.
                inputStream?.use {
                    val pointCloud = when {
                        filename.endsWith(".ply", ignoreCase = true) -> PlyParser.parse(it)
                        filename.endsWith(".obj", ignoreCase = true) -> ObjParser.parse(it)
                        filename.endsWith(".las", ignoreCase = true) -> LasParser.parse(it)
                        else -> PcdParser.parse(it)
                    }
                    withContext(Dispatchers.Main) {
                        showLoadedPointCloud(pointCloud, filename)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showLoadFailure(e)
                }
            }
        }
    }

    private fun loadPcdFromUrl(urlString: String) {
        val filename = urlString.substringBefore('?').substringBefore('#').substringAfterLast('/')
        showLoading(true)
        // The parser is chosen on the main thread, and only the download and parse run in the IO
        // coroutine.
        val parser: (InputStream) -> PointCloud? = when {
            filename.endsWith(".ply", ignoreCase = true) -> PlyParserReference(PlyParser)
            filename.endsWith(".obj", ignoreCase = true) -> ObjParserReference(ObjParser)
            filename.endsWith(".las", ignoreCase = true) -> LasParserReference(LasParser)
            else -> PcdParserReference(PcdParser)
        }
        lifecycleScope.launch(Dispatchers.IO) {
            loadPcdFromUrlBody(urlString, parser, filename)
        }
    }

    internal fun updateDownloadProgress(downloaded: Long, total: Long) {
        val downloadedStr = formatBytes(downloaded)
        // A total of zero or less means the size is unknown, and the text shows only the
        // downloaded amount.
        val text = if (total > 0) {
            // Integer division on Long: 512 of 2048 bytes gives 25, and a value below one percent
            // shows as 0. The method sets view properties, so it has to run on the main thread.
            val percent = (100 * downloaded / total).toInt()
            getString(R.string.download_progress, downloadedStr, formatBytes(total), percent)
        } else {
            getString(R.string.download_progress_unknown, downloadedStr)
        }
        infoText.text = text
        infoText.visibility = View.VISIBLE
    }

    private fun formatBytes(bytes: Long): String {
        // Thresholds are checked from largest to smallest, so 1536 gives "1.50 KB" and 1023 gives
        // "1023 B". String.format uses the default locale, so the decimal separator can be a
        // comma.
        return when {
            bytes >= 1024 * 1024 * 1024 -> String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
            bytes >= 1024 * 1024 -> String.format("%.2f MB", bytes / (1024.0 * 1024.0))
            bytes >= 1024 -> String.format("%.2f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    override fun onScreenshotReady(bitmap: Bitmap) {
        // Save to file, then share on UI thread
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val file = saveBitmapToCache(bitmap)
                withContext(Dispatchers.Main) {
                    shareScreenshot(file)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    reportScreenshotFailure(e)
                }
            }
        }
    }

    private fun saveBitmapToCache(bitmap: Bitmap): File {
        // The timestamp has one-second resolution and is used to build the file name.
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val filename = "PCD_Screenshot_$timestamp.png"
        val cacheDir = File(externalCacheDir, "screenshots")
        // The return value of mkdirs is ignored because it also returns false when the directory
        // already exists.
        cacheDir.mkdirs()
        val file = File(cacheDir, filename)
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        return file
    }

    private fun takeScreenshotAndShare() {
        // This only starts the capture; the bitmap is handled by onScreenshotReady, which this
        // activity implements as the ScreenshotListener.
        pointCloudView.takeScreenshot()
    }

    private fun exportPointCloud() {
        // The cloud is copied into a local, so the dialog exports the cloud that was shown when
        // the button was pressed, even if another one loads meanwhile.
        val pc = currentPointCloud
        if (pc == null) {
            Toast.makeText(this, R.string.no_points, Toast.LENGTH_SHORT).show()
            return
        }

        // Show export format dialog
        val formats = arrayOf("PCD", "PLY", "OBJ", "LAS")
        AlertDialog.Builder(this)
            .setTitle(R.string.export_format)
            .setItems(formats) { _, which ->
                val selectedFormat = formats[which].lowercase()
                lifecycleScope.launch(Dispatchers.IO) {
                    exportPointCloud(selectedFormat, pc)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    internal fun shareFile(file: File, mimeType: String) {
        // The authority has to match a FileProvider declared in the manifest, otherwise
        // getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // Grants the receiving app temporary read access to the content URI. Without this
            // grant, it could not open the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.export)))
    }

    internal fun shareImage(file: File) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_screenshot)))
    }

    private fun getFileName(uri: Uri): String {
        var result = getString(R.string.unknown)
        // Content URIs are queried for OpenableColumns.DISPLAY_NAME. Other schemes use the last
        // path segment, and the localized "unknown" string is the fallback when neither yields a
        // name.
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        result = cursor.getString(nameIndex) ?: result
                    }
                }
            }
        } else {
            result = uri.lastPathSegment ?: result
        }
        return result
    }

    private fun showUrlDialog() {
        val editText = EditText(this).apply {
            hint = getString(R.string.enter_url)
            setText("http://")
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.open_url)
            .setView(editText)
            .setPositiveButton(R.string.ok) { _, _ ->
                val url = editText.text.toString()
                if (url.isNotBlank()) {
                    loadPcdFromUrl(url)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    internal fun updateInfo(filename: String, pc: PointCloud) {
        val info = buildString {
            append(getString(R.string.file_label, filename))
            append("\n")
            append(getString(R.string.points_label, pc.pointCount))
            append("\n")
            // Each bound is formatted to two decimals in the default locale, so a minX of -3.14159
            // shows as "-3.14".
            append(getString(R.string.range_label,
                String.format("%.2f", pc.minX), String.format("%.2f", pc.maxX),
                String.format("%.2f", pc.minY), String.format("%.2f", pc.maxY),
                String.format("%.2f", pc.minZ), String.format("%.2f", pc.maxZ)))
        }
        infoText.text = info
    }

    internal fun showLoading(show: Boolean) {
        // Hidden uses GONE rather than INVISIBLE, so the bar takes no layout space when not
        // loading.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }
}
