/*
 * Builds the connect screen: a server URL and password form, the saved URL history, a subnet scan,
 * and the language and display-mode choices. The URL field reads and writes the view model's
 * serverUrl, so picking a history entry or a scan result only fills the field. Connect passes the
 * password held in this composable to vm.connect. Connection state comes from a StateFlow
 * collected as Compose state, while the history is a local copy that is read again from the
 * manager after a state change or a delete.
 */
package com.gx.wsclient

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun ConnectPage(vm: WebSocketViewModel, isWide: Boolean) {
    val context = LocalContext.current
    val state by vm.connectionState.collectAsState()
    // Starts from the manager's saved password, and edits live only in this composable until
    // Connect passes them on.
    var password by remember { mutableStateOf(vm.wsManager.getSavedPassword()) }
    var history by remember { mutableStateOf(vm.wsManager.getHistory()) }
    // The manager saves the history when a connection opens.
    LaunchedEffect(state) { history = vm.wsManager.getHistory() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The field edits vm.serverUrl directly, so history and scan clicks that set it show up
        // here at once.
        OutlinedTextField(vm.serverUrl.value, { vm.serverUrl.value = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.server_url)) }, singleLine = true)
        OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.password)) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { vm.connect(password) }) { Text(stringResource(R.string.connect)) }
            Button(onClick = { vm.disconnect() }) { Text(stringResource(R.string.disconnect)) }
            Text(stringResource(R.string.status) + ": " + stringResource(connStateText(state)))
        }
        // Shown only while the view model holds a non-empty error, and vm.connect clears it before
        // each attempt.
        if (vm.loginError.value.isNotEmpty()) {
            Text(vm.loginError.value, color = MaterialTheme.colorScheme.error)
        }

        Text(stringResource(R.string.history), style = MaterialTheme.typography.titleMedium)
        if (history.isEmpty()) Text(stringResource(R.string.no_history))
        history.forEach { url ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping a URL only fills the server field and does not connect.
                Text(url, Modifier.weight(1f).clickable { vm.serverUrl.value = url }.padding(8.dp))
                // Deleting reads the list from the manager again, because the local copy would
                // otherwise still show the removed URL.
                TextButton(onClick = {
                    vm.wsManager.removeHistory(url)
                    history = vm.wsManager.getHistory()
                }) { Text(stringResource(R.string.delete)) }
            }
        }

        // The scan dialog's Connect button makes the same call as the Connect button above, with
        // the password as it stands when the button is tapped.
        ScanSection(vm) { vm.connect(password) }

        Text(stringResource(R.string.language), style = MaterialTheme.typography.titleMedium)
        // Each option pairs a stored value with its label resource, and the chip whose value
        // matches the saved setting is shown as selected.
        Choices(
            listOf(LanguageManager.AUTO to R.string.auto, LanguageManager.CHINESE to R.string.chinese,
                LanguageManager.ENGLISH to R.string.english, LanguageManager.RUSSIAN to R.string.russian),
            LanguageManager.getLanguage(context)
        ) {
            // The setting is stored first, and then the activity is recreated so the screen is
            // built again after the change.
            LanguageManager.setLanguage(context, it)
            (context as Activity).recreate()
        }
        Text(stringResource(R.string.display_mode), style = MaterialTheme.typography.titleMedium)
        Choices(
            listOf(OrientationManager.AUTO to R.string.auto, OrientationManager.PORTRAIT to R.string.portrait,
                OrientationManager.LANDSCAPE to R.string.landscape),
            OrientationManager.getOrientation(context)
        ) {
            OrientationManager.setOrientation(context, it)
            (context as Activity).recreate()
        }
    }
}

/**
 * Scan form, progress, found URLs and a found-server dialog. Subnet and port are local state,
 * while results, progress and the dialog flags live in the view model.
 */
@Composable
private fun ScanSection(vm: WebSocketViewModel, onConnect: () -> Unit) {
    // startScan pairs this base with each number from 1 to 254.
    var subnet by remember { mutableStateOf("192.168.1") }
    var port by remember { mutableStateOf("") }
    Text(stringResource(R.string.network_scan), style = MaterialTheme.typography.titleMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(subnet, { subnet = it }, Modifier.weight(1f),
            label = { Text(stringResource(R.string.subnet)) }, singleLine = true)
        OutlinedTextField(port, { port = it }, Modifier.weight(1f),
            label = { Text(stringResource(R.string.port)) }, singleLine = true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A blank subnet or a port that doesn't parse as an Int makes the button do nothing. For
        // example " 8080 " trims to 8080 and starts a scan, while "80a" is ignored.
        Button(onClick = {
            val p = port.trim().toIntOrNull()
            if (subnet.isNotBlank() && p != null) vm.startScan(subnet.trim(), p)
        }) { Text(stringResource(R.string.scan)) }
        Button(onClick = { vm.stopScan() }) { Text(stringResource(R.string.stop)) }
        // Progress stays visible after a scan ends as long as scanProgress is above 0, and
        // startScan resets it to 0.
        if (vm.isScanning.value || vm.scanProgress.value > 0) {
            Text(stringResource(R.string.scanned_format, vm.scanProgress.value))
        }
    }
    vm.scanResults.forEach { url ->
        Text(stringResource(R.string.found) + ": " + url,
            Modifier.fillMaxWidth().clickable { vm.serverUrl.value = url }.padding(8.dp))
    }
    // Connect stops the scan, copies the dialog's URL into serverUrl and only then connects,
    // because vm.connect reads serverUrl. Continue only closes the dialog and leaves the scan
    // running.
    if (vm.showScanDialog.value) {
        AlertDialog(
            onDismissRequest = { vm.showScanDialog.value = false },
            title = { Text(stringResource(R.string.server_found)) },
            text = { Text(stringResource(R.string.found_server_at, vm.scanDialogUrl.value)) },
            confirmButton = {
                TextButton(onClick = {
                    vm.showScanDialog.value = false
                    vm.stopScan()
                    vm.serverUrl.value = vm.scanDialogUrl.value
                    onConnect()
                }) { Text(stringResource(R.string.connect)) }
            },
            dismissButton = {
                TextButton(onClick = { vm.showScanDialog.value = false }) { Text(stringResource(R.string.continue_scan)) }
            }
        )
    }
}

/**
 * A row of chips, one per option. Tapping the chip that is already selected does nothing, so
 * onSelect fires only on a real change.
 */
@Composable
private fun Choices(options: List<Pair<String, Int>>, selected: String, onSelect: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { if (value != selected) onSelect(value) },
                label = { Text(stringResource(label)) })
        }
    }
}

/**
 * Maps each connection state to its status string. The when covers the enum exhaustively, so a new
 * state needs a case here.
 */
internal fun connStateText(state: ConnState) = when (state) {
    ConnState.DISCONNECTED -> R.string.disconnected
    ConnState.CONNECTING -> R.string.connecting
    ConnState.CONNECTED -> R.string.connected_not_logged
    ConnState.LOGGED_IN -> R.string.logged_in
    ConnState.RECONNECTING -> R.string.reconnecting
}
