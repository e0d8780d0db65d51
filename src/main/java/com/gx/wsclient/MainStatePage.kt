/*
 * Shows the connection status, a disconnect button, and every field gathered from the server's
 * JSON replies as a table of keys and values.
 */
package com.gx.wsclient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun MainStatePage(vm: WebSocketViewModel, isWide: Boolean) {
    val state by vm.connectionState.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.status) + ": " + stringResource(connStateText(state)))
        // vm.disconnect also sets navigateToConnect, which an observer can use to leave this page.
        Button(onClick = { vm.disconnect() }) { Text(stringResource(R.string.disconnect)) }
        HorizontalDivider()
        // toSortedMap copies the fields in key order, so the rows keep a fixed order however the
        // replies arrive. Each value is the text from the newest reply that held that key.
        vm.stateFields.toSortedMap().forEach { (key, value) ->
            Row(Modifier.fillMaxWidth()) {
                Text(key, Modifier.weight(1f))
                Text(value, Modifier.weight(2f))
            }
        }
    }
}
