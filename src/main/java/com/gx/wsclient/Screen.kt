/*
 * Defines the app's navigation pages, each with a route, a label string resource and an icon, plus
 * helpers that draw them and navigate between them. All navigation through navigateTo uses
 * connectNavOptions, so the back stack stays flat above Connect.
 */
package com.gx.wsclient

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

/**
 * navigateTo passes route to the controller as is, so it must match the route a destination was
 * registered under.
 */
sealed class Screen(
    val route: String,
    @StringRes val labelRes: Int,
    val icon: ImageVector,
) {
    object Connect : Screen("connect", R.string.nav_connect, Icons.Default.Home)
    object PointCloud : Screen("pointcloud", R.string.nav_pointcloud, Icons.Default.Place)
    object Debug : Screen("debug", R.string.nav_debug, Icons.Default.Build)
    object MainState : Screen("mainstate", R.string.nav_state, Icons.Default.Settings)
    object Frp : Screen("frp", R.string.nav_frp, Icons.Default.Share)
}

@Composable
fun ScreenIcon(screen: Screen) = Icon(screen.icon, contentDescription = null)

@Composable
fun ScreenLabel(screen: Screen) = Text(stringResource(screen.labelRes))

fun navigateTo(navController: NavHostController, screen: Screen) {
    navController.navigate(screen.route) { connectNavOptions() }
}

/** The state page sits on Connect like every other page. */
fun NavOptionsBuilder.mainStateNavOptions() = connectNavOptions()

/** Every page sits on Connect, one of each; going to Connect pops everything above it. */
fun NavOptionsBuilder.connectNavOptions() {
    // Connect itself stays on the stack: from Connect, Debug, going to Frp leaves Connect, Frp.
    popUpTo(Screen.Connect.route)
    // Reuses the top entry instead of pushing a second copy of the same page.
    launchSingleTop = true
}
