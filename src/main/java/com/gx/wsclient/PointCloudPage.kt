/*
 * Takes a folder URL of PCD frames and has the view model fetch the new frames into memory. It can
 * also open the standalone viewer on the highest-numbered frame loaded so far. Frame count, point
 * total and status all come from view-model state.
 */
package com.gx.wsclient

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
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
import com.gx.wsclient.pcdviewer.PcdViewerActivity

@Composable
fun PointCloudPage(vm: WebSocketViewModel, isWide: Boolean) {
    val context = LocalContext.current
    // Starts as a bare scheme for the user to complete, and survives recreation.
    var url by rememberSaveable { mutableStateOf("http://") }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.pcd_url)) }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each refresh fetches only the frames that are not loaded yet.
            Button(onClick = { vm.refreshLivePointCloud(url) }) { Text(stringResource(R.string.refresh)) }
            Button(onClick = {
                // The newest frame is the loaded one with the highest number.
                val newest = vm.loadedFrameKeys.mapNotNull { it.toIntOrNull() }.maxOrNull() ?: return@Button
                val frameUrl = "${url.trim().trimEnd('/')}/$newest.pcd"
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(frameUrl), context, PcdViewerActivity::class.java))
            }) { Text(stringResource(R.string.open_pcd_viewer)) }
        }
        Text(stringResource(R.string.live_pc_frames, vm.livePointCloudFrameCount.value))
        Text(stringResource(R.string.live_pc_points, vm.livePointCloudTotalPoints.value))
        Text(stringResource(R.string.live_pc_status, vm.livePointCloudStatus.value))
    }
}
