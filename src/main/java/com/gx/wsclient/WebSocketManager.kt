/*
 * Keeps one OkHttp WebSocket session and sends text commands over it one at a time. connect stores
 * the url and password, and doConnect opens the socket. On open, a login command is put at the
 * head of the queue and three loops start on a shared IO scope: heartbeat, timeout checker and
 * dispatcher. sendInternal sets pendingCommand, which holds back both the dispatcher and the
 * heartbeat. Any incoming message or a 5 s timeout clears it. When the link drops, up to five
 * reconnects are tried 3 s apart. disconnect sets DISCONNECTED, which stops reconnects. The url
 * history and the password are kept in SharedPreferences.
 */
package com.gx.wsclient

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class WebSocketManager(context: Context) {

    /**
     * Private preferences file holding the "password" string and the "history" JSON array.
     */
    private val prefs = context.getSharedPreferences("gx_ws_prefs", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed loop from cancelling the others; only cleanup cancels the
     * scope itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var client: OkHttpClient? = null
    private var ws: WebSocket? = null

    // State flows
    private val _connectionState = MutableStateFlow(ConnState.DISCONNECTED)
    /**
     * States move DISCONNECTED, CONNECTING, CONNECTED, then LOGGED_IN, with RECONNECTING while a
     * retry waits.
     */
    val connectionState: StateFlow<ConnState> = _connectionState

    private val _loginSuccess = MutableStateFlow(false)
    val loginSuccess: StateFlow<Boolean> = _loginSuccess

    private val _reconnectFailed = MutableStateFlow(false)
    val reconnectFailed: StateFlow<Boolean> = _reconnectFailed

    /**
     * Receives raw server text plus local "[SEND] cmd" and "[TIMEOUT] cmd" lines, on OkHttp or IO
     * threads, never the main thread.
     */
    var onMessage: ((String) -> Unit)? = null

    // Queue
    private val commandQueue = mutableListOf<String>()
    /**
     * Command sent and awaiting a reply. Any incoming message clears it, without matching the
     * reply to the command.
     */
    private var pendingCommand: String? = null
    private var pendingTime = 0L
    /**
     * The checker polls every 500 ms, so a timeout is reported between about 5.0 and 5.5 s after
     * sending.
     */
    private val timeoutMs = 5000L

    // Heartbeat
    private var heartbeatPaused = false
    private var heartbeatJob: Job? = null
    private var timeoutJob: Job? = null

    // Reconnect
    private var reconnectCount = 0
    private val maxReconnect = 5
    private var reconnectJob: Job? = null
    private var url = ""
    private var password = ""

    // Saved password
    fun getSavedPassword(): String = prefs.getString("password", "changeme") ?: "changeme"
    fun savePassword(pw: String) = prefs.edit().putString("password", pw).apply()

    // History
    fun getHistory(): List<String> {
        // Malformed stored JSON yields an empty list instead of throwing.
        val json = prefs.getString("history", "[]") ?: "[]"
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) { emptyList() }
    }
    /**
     * Most-recent-first and deduplicated, capped at 10: with 10 entries, a new url makes 11, and
     * the oldest is dropped.
     */
    private fun saveHistory(url: String) {
        val list = getHistory().toMutableList()
        list.remove(url)
        list.add(0, url)
        if (list.size > 10) list.removeAt(list.size - 1)
        val arr = JSONArray()
        list.forEach { arr.put(it) }
        prefs.edit().putString("history", arr.toString()).apply()
    }
    fun removeHistory(url: String) {
        val list = getHistory().toMutableList()
        list.remove(url)
        val arr = JSONArray()
        list.forEach { arr.put(it) }
        prefs.edit().putString("history", arr.toString()).apply()
    }

    /**
     * Resets the retry counter so each manual connect gets the full five attempts.
     */
    fun connect(url: String, password: String) {
        this.url = url
        this.password = password
        this.savePassword(password)
        this.reconnectCount = 0
        _reconnectFailed.value = false
        doConnect()
    }

    private fun doConnect() {
        // Prevents a second socket while one is open; CONNECTING and RECONNECTING still proceed.
        if (_connectionState.value == ConnState.CONNECTED || _connectionState.value == ConnState.LOGGED_IN) return
        _connectionState.value = ConnState.CONNECTING

        // A fresh client each attempt; the 15 s ping interval makes OkHttp fail the socket when
        // pongs stop, which leads to onFailure.
        client = OkHttpClient.Builder()
            .pingInterval(15, TimeUnit.SECONDS)
            .build()

        val request = Request.Builder().url(url).build()
        client?.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A disconnect() made while connecting closes the socket as soon as it opens.
                if (_connectionState.value == ConnState.DISCONNECTED) { webSocket.close(1000, "User disconnect"); return }
                ws = webSocket
                _connectionState.value = ConnState.CONNECTED
                reconnectCount = 0
                saveHistory(url)
                // Login goes to the front of the queue, ahead of any command left from before a
                // drop, so it is sent as soon as the dispatcher starts below and is then tracked as
                // pending.
                synchronized(commandQueue) { commandQueue.add(0, "login$password") }
                startHeartbeat()
                startTimeoutChecker()
                startDispatcher()
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                onMessage?.invoke(text)
                checkLoginResponse(text)
                // Clearing after the callbacks lets the dispatcher send the next queued command on
                // its next 50 ms tick.
                pendingCommand = null
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close so the handshake completes and onClosed follows.
                webSocket.close(code, reason)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ws = null
                // Once disconnect() has set DISCONNECTED, a later close or failure does not
                // schedule a reconnect.
                if (_connectionState.value != ConnState.DISCONNECTED) {
                    handleDisconnect()
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ws = null
                if (_connectionState.value != ConnState.DISCONNECTED) handleDisconnect()
            }
        })
    }

    private fun handleDisconnect() {
        // If the retry limit is already reached, scheduleReconnect leaves this DISCONNECTED state
        // in place.
        _connectionState.value = ConnState.DISCONNECTED
        _loginSuccess.value = false
        stopAllJobs()
        scheduleReconnect()
    }

    private fun scheduleReconnect() {
        // The count resets in onOpen, so it counts consecutive failures: after five, the flag is
        // raised and no job is started.
        if (reconnectCount >= maxReconnect) {
            _reconnectFailed.value = true
            return
        }
        reconnectCount++
        _connectionState.value = ConnState.RECONNECTING
        // Cancelled by stopAllJobs if the user disconnects during the 3 s wait.
        reconnectJob = scope.launch {
            delay(3000)
            doConnect()
        }
    }

    /**
     * Retries immediately rather than after the delay, starting a new budget of five.
     */
    fun continueReconnect() {
        _reconnectFailed.value = false
        reconnectCount = 0
        doConnect()
    }

    fun disconnect() {
        stopAllJobs()
        // The close completes asynchronously; because the state is DISCONNECTED by then, onClosed
        // does not schedule a reconnect.
        ws?.close(1000, "User disconnect")
        ws = null
        // Stops the client's dispatcher threads; the next doConnect builds a new client.
        client?.dispatcher?.executorService?.shutdown()
        client = null
        _connectionState.value = ConnState.DISCONNECTED
        _loginSuccess.value = false
        _reconnectFailed.value = false
        reconnectCount = 0
    }

    /**
     * Safe to call before connecting. The queue is not cleared on drops, so pending commands go
     * out after the next login.
     */
    fun enqueue(cmd: String) {
        synchronized(commandQueue) { commandQueue.add(cmd) }
    }

    // Sends queued commands one at a time, only when no reply is pending
    private fun startDispatcher() {
        // Polls every 50 ms, so each send waits for the previous reply or timeout.
        dispatcherJob = scope.launch {
            while (isActive) {
                if (pendingCommand == null) {
                    val cmd = synchronized(commandQueue) {
                        if (commandQueue.isEmpty()) null else commandQueue.removeAt(0)
                    }
                    if (cmd != null) sendInternal(cmd)
                }
                delay(50)
            }
        }
    }

    private fun startHeartbeat() {
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(1000)
                // Sends "state" at most once a second, only when idle, logged in and not paused;
                // its reply clears pendingCommand like any other.
                if (!heartbeatPaused && pendingCommand == null) {
                    val hasQueued = synchronized(commandQueue) { commandQueue.isNotEmpty() }
                    if (!hasQueued && _connectionState.value == ConnState.LOGGED_IN) {
                        sendInternal("state")
                    }
                }
            }
        }
    }

    fun pauseHeartbeat() { heartbeatPaused = true }
    fun resumeHeartbeat() { heartbeatPaused = false }
    val isHeartbeatPaused: Boolean get() = heartbeatPaused

    private fun startTimeoutChecker() {
        timeoutJob = scope.launch {
            while (isActive) {
                delay(500)
                pendingCommand?.let { cmd ->
                    if (System.currentTimeMillis() - pendingTime > timeoutMs) {
                        // The timed-out command is reported, not retried; clearing it lets the
                        // queue move on.
                        onMessage?.invoke("[TIMEOUT] $cmd")
                        pendingCommand = null
                    }
                }
            }
        }
    }

    private fun sendInternal(cmd: String) {
        // send returns false when the socket is closing or its buffer is full; the command is then
        // not re-queued and nothing becomes pending.
        if (ws?.send(cmd) == true) {
            pendingCommand = cmd
            pendingTime = System.currentTimeMillis()
            onMessage?.invoke("[SEND] $cmd")
        }
    }

    private fun checkLoginResponse(text: String) {
        try {
            // Non-JSON replies throw here and are ignored.
            val json = JSONObject(text)
            val cmd = json.optInt("cmd", -1)
            val ret = json.optInt("ret", -1)
            // Missing fields read as -1, so only cmd 0x2A with ret 0 marks login success.
            if (cmd == 0x2A && ret == 0) {
                _loginSuccess.value = true
                _connectionState.value = ConnState.LOGGED_IN
            }
        } catch (_: Exception) {}
    }

    /**
     * Nulling the references lets the start functions install fresh jobs on the next open.
     */
    private fun stopAllJobs() {
        heartbeatJob?.cancel()
        timeoutJob?.cancel()
        dispatcherJob?.cancel()
        reconnectJob?.cancel()
        heartbeatJob = null
        timeoutJob = null
        dispatcherJob = null
        reconnectJob = null
    }

    private var dispatcherJob: Job? = null

    /**
     * After the scope is cancelled, new launches no longer run, so the manager cannot be reused.
     */
    fun cleanup() {
        disconnect()
        scope.cancel()
    }
}
