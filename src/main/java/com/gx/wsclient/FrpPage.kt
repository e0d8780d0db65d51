/*
 * Collects the frps connection settings, writes them to frpc.toml in the app's files directory,
 * and starts the frpc binary found there through the view model. It then shows the running state
 * and the output lines. Field values survive recreation through rememberSaveable. Start checks for
 * the binary first and does nothing while a process is already running. Stop, the status line and
 * the log all read or call the view model directly.
 */
package com.gx.wsclient

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun FrpPage(vm: WebSocketViewModel, isWide: Boolean) {
    val context = LocalContext.current
    // The binary must already be at this exact path, because nothing on this page installs it.
    val frpc = File(context.filesDir, "frpc")
    var serverAddr by rememberSaveable { mutableStateOf("") }
    var serverPort by rememberSaveable { mutableStateOf("7000") }
    var token by rememberSaveable { mutableStateOf("") }
    var localWsPort by rememberSaveable { mutableStateOf("") }
    var wsRemotePort by rememberSaveable { mutableStateOf("") }
    var sshRemotePort by rememberSaveable { mutableStateOf("") }
    var notFound by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.frp_tunnel), style = MaterialTheme.typography.titleMedium)
        // Each entry holds a label, the current value and a setter, so one loop draws all six
        // fields.
        listOf(
            Triple(R.string.frps_server_addr, serverAddr) { v: String -> serverAddr = v },
            Triple(R.string.frps_server_port, serverPort) { v: String -> serverPort = v },
            Triple(R.string.token, token) { v: String -> token = v },
            Triple(R.string.local_ws_port, localWsPort) { v: String -> localWsPort = v },
            Triple(R.string.ws_remote_port, wsRemotePort) { v: String -> wsRemotePort = v },
            Triple(R.string.ssh_remote_port, sshRemotePort) { v: String -> sshRemotePort = v },
        ).forEach { (label, value, onChange) ->
            OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(stringResource(label)) }, singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = {
                notFound = !frpc.exists()
                if (notFound || vm.frpRunning.value) return@Button
                val localIp = Uri.parse(vm.serverUrl.value.trim()).host ?: "127.0.0.1"
                val config = File(context.filesDir, "frpc.toml")
                config.writeText(
                    """
                    |serverAddr = "$serverAddr"
                    |serverPort = ${serverPort.toIntOrNull() ?: 7000}
                    |auth.token = "$token"
                    |
                    |[[proxies]]
                    |name = "ws"
                    |type = "tcp"
                    |localIP = "$localIp"
                    |localPort = ${localWsPort.toIntOrNull() ?: 0}
                    |remotePort = ${wsRemotePort.toIntOrNull() ?: 0}
                    |
                    |[[proxies]]
                    |name = "ssh"
                    |type = "tcp"
                    |localIP = "$localIp"
                    |localPort = 22
                    |remotePort = ${sshRemotePort.toIntOrNull() ?: 0}
                    |""".trimMargin()
                )
                vm.startFrp(frpc, config)
            }) { Text(stringResource(R.string.start)) }
            Button(onClick = { vm.stopFrp() }) { Text(stringResource(R.string.stop)) }
        }
        // The hint shows the full path where the binary was looked for.
        if (notFound) {
            Text(stringResource(R.string.frpc_not_found), color = MaterialTheme.colorScheme.error)
            Text(stringResource(R.string.frpc_place_hint, frpc.path))
        }
        Text(stringResource(R.string.status) + ": " + stringResource(if (vm.frpRunning.value) R.string.running else R.string.stopped))
        Text(stringResource(R.string.logs), style = MaterialTheme.typography.titleMedium)
        // Draws every line the process has printed, oldest first, because startFrp appends each
        // new line.
        vm.frpOutput.forEach { Text(it) }
    }
}
