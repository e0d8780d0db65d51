/*
 * Gives a manual console: a text field that queues a raw command on the manager, a switch for the
 * manager's heartbeat, and the view model's message log, newest first.
 */
package com.gx.wsclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun DebugScreen(vm: WebSocketViewModel, isWide: Boolean) {
    var command by remember { mutableStateOf("") }
    // The switch's first position reads the manager's flag once, and after that the flag is read
    // again after every toggle.
    var heartbeatOn by remember { mutableStateOf(!vm.wsManager.isHeartbeatPaused) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(command, { command = it }, Modifier.weight(1f),
                label = { Text(stringResource(R.string.manual_command)) }, singleLine = true)
            // Blank input is not sent, but the field is cleared either way. Text that is sent is
            // trimmed first.
            Button(onClick = {
                if (command.isNotBlank()) vm.wsManager.enqueue(command.trim())
                command = ""
            }) { Text(stringResource(R.string.send)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.auto_send_timer))
            // After pausing or resuming, the switch takes its value from the manager's flag
            // instead of the requested one, so it shows the state the manager ended up in.
            Switch(checked = heartbeatOn, onCheckedChange = {
                if (it) vm.wsManager.resumeHeartbeat() else vm.wsManager.pauseHeartbeat()
                heartbeatOn = !vm.wsManager.isHeartbeatPaused
            })
        }
        Text(stringResource(R.string.messages))
        if (vm.messages.isEmpty()) Text(stringResource(R.string.no_logs))
        // items gets a plain copy of the current messages, and index 0 is the newest.
        LazyColumn { items(vm.messages.toList()) { Text(it) } }
    }
}
