package com.gx.wsclient

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed, so a `when` over Screen can be exhaustive, and adding an object forces every such `when`
 * to handle it.
 */
sealed class Screen(
    val route: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
) {
    /**
     * Each route string differs from the others; keep new ones distinct.
     */
    object Connect : Screen("connect", R.string.nav_connect, Icons.Default.Home)
    object PointCloud : Screen("pointcloud", R.string.nav_pointcloud, Icons.Default.Place)
    object Debug : Screen("debug", R.string.nav_debug, Icons.Default.Build)
    object MainState : Screen("mainstate", R.string.nav_state, Icons.Default.Settings)
    object Frp : Screen("frp", R.string.nav_frp, Icons.Default.Share)
}
