/*
 * Holds the state the pages share and connects the connection manager to them. It forwards the
 * manager's flows and turns each incoming text into a log entry and state-field entries. It also
 * owns three background jobs: a subnet scan, a loop that downloads live point-cloud frames, and an
 * frpc process. onCleared stops frpc and cleans up the manager.
 */
package com.gx.wsclient

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.gx.wsclient.pcdviewer.parser.PointCloud
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

class WebSocketViewModel(application: Application) : AndroidViewModel(application) {

    val wsManager = WebSocketManager(application)

    val connectionState = wsManager.connectionState
    val loginSuccess = wsManager.loginSuccess
    val reconnectFailed = wsManager.reconnectFailed

    val navigateToConnect = mutableStateOf(false)
    val navigateToMainState = mutableStateOf(false)
    val loginError = mutableStateOf("")
    /** Newest first. */
    val messages = mutableStateListOf<String>()
    /** Every field of the server's JSON replies, the newest value of each. */
    val stateFields = mutableStateMapOf<String, String>()
    val serverUrl = mutableStateOf(wsManager.getHistory().firstOrNull() ?: "ws://")

    // Network scan
    val scanResults = mutableStateListOf<String>()
    val scanProgress = mutableStateOf(0)
    val scanDialogUrl = mutableStateOf("")
    val showScanDialog = mutableStateOf(false)
    val isScanning = mutableStateOf(false)
    private var scanJob: Job? = null

    // Live point cloud
    val loadedPointClouds = mutableListOf<PointCloud>()
    val loadedFrameKeys = mutableSetOf<String>()
    val livePointCloudFrameCount = mutableStateOf(0)
    val livePointCloudTotalPoints = mutableStateOf(0)
    val livePointCloudStatus = mutableStateOf("")

    // FRP tunnel
    val frpRunning = mutableStateOf(false)
    val frpOutput = mutableStateListOf<String>()
    private var frpProcess: Process? = null

    init {
        // Both flows are collected for the whole life of the view model, and each collector is
        // given this view model to act on.
        viewModelScope.launch { loginSuccess.collect(LoginSuccessCollector(this@WebSocketViewModel)) }
        viewModelScope.launch { reconnectFailed.collect(ReconnectFailureCollector(this@WebSocketViewModel)) }
        // Each message is handled inside a viewModelScope coroutine and not on the caller's
        // thread.
        wsManager.onMessage = { text -> viewModelScope.launch { onMessage(text) } }
    }

    private fun onMessage(text: String) {
        messages.add(0, text)
        // Text that isn't a JSON object stays in the log only and updates no fields.
        val json = try { JSONObject(text) } catch (_: Exception) { return }
        // Nested objects and arrays are stored as their JSON text. A key from an older reply keeps
        // its value until a later reply repeats that key.
        json.keys().forEach { stateFields[it] = json.get(it).toString() }
        // A reply with cmd 0x2A and a ret other than 0 sets the failure text, and a missing ret
        // counts too because it reads as -1. The string goes through applyLanguage so it matches
        // the chosen language.
        if (json.optInt("cmd", -1) == 0x2A && json.optInt("ret", -1) != 0) {
            loginError.value = LanguageManager.applyLanguage(getApplication()).getString(R.string.login_failed)
        }
    }

    fun connect(password: String) {
        loginError.value = ""
        wsManager.connect(serverUrl.value.trim(), password)
    }

    fun disconnect() {
        wsManager.disconnect()
        navigateToConnect.value = true
    }

    fun retryConnection() = wsManager.continueReconnect()

    fun resetNavigationEvents() {
        navigateToConnect.value = false
        navigateToMainState.value = false
    }

    fun startScan(base: String, port: Int) {
        // A new scan cancels and replaces any scan still running.
        stopScan()
        scanResults.clear()
        scanProgress.value = 0
        isScanning.value = true
        // Each host number from 1 to 254 gets its own coroutine and task, and all of them share
        // one 32-permit Semaphore. isScanning goes false only after all of them finish. A
        // cancelled scan skips that line, which is why stopScan clears the flag itself.
        scanJob = viewModelScope.launch(Dispatchers.IO) {
            val semaphore = Semaphore(32)
            (1..254).map { i ->
                launch { with(PortScanTask(semaphore, this@WebSocketViewModel, i, base, port)) { scan() } }
            }.joinAll()
            isScanning.value = false
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        isScanning.value = false
    }

    /** Loads uav.pcd once, then the frames 1.pcd, 2.pcd, ... not loaded yet, up to the first one missing. */
    fun refreshLivePointCloud(folderUrl: String) {
        val base = folderUrl.trim().trimEnd('/')
        viewModelScope.launch(Dispatchers.IO) {
            // uav is fetched again on each refresh until one download succeeds.
            if ("uav" !in loadedFrameKeys) {
                with(PcdDownloader("$base/uav.pcd")) { download() }?.let { pc ->
                    loadedFrameKeys.add("uav")
                    with(LivePointCloudTotalUpdater(this@WebSocketViewModel, pc)) { invoke() }
                }
            }
            var i = 1
            // Numbers already loaded are skipped without being fetched again. The first download
            // that returns null ends the loop. For example, with 1 and 2 loaded, a refresh fetches
            // only 3, 4 and so on.
            while (true) {
                if ("$i" !in loadedFrameKeys) {
                    val pc = with(PcdDownloader("$base/$i.pcd")) { download() } ?: break
                    loadedFrameKeys.add("$i")
                    with(LivePointCloudFrameLoader(this@WebSocketViewModel, pc, i)) { invoke() }
                }
                i++
            }
        }
    }

    fun startFrp(frpc: File, config: File) {
        val process = try {
            ProcessBuilder(frpc.path, "-c", config.path).redirectErrorStream(true).start()
        } catch (e: IOException) {
            // For example a file that isn't executable; its reason is shown with frpc's output.
            frpOutput.add(e.message ?: e.toString())
            return
        }
        frpProcess = process
        frpRunning.value = true
        viewModelScope.launch(Dispatchers.IO) {
            // Blocks this IO coroutine until frpc closes its output. Error output is merged in
            // through redirectErrorStream.
            process.inputStream.bufferedReader().forEachLine { frpOutput.add(it) }
            // Only the current process clears the flag, so an older process that ends after a
            // restart doesn't mark the new one as stopped.
            if (frpProcess == process) frpRunning.value = false
        }
    }

    fun stopFrp() {
        frpProcess?.destroy()
        frpProcess = null
        frpRunning.value = false
    }

    override fun onCleared() {
        stopFrp()
        wsManager.cleanup()
    }
}
