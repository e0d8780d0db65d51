/*
 * Hosts the app's Compose UI in one activity and routes between five pages that all share one
 * WebSocketViewModel. MainActivity swaps in a language-adjusted context first, applies
 * orientation, then picks a rail or bottom-bar layout from screen width. MainApp turns view-model
 * state into navigation: login success opens the main state page, a connect request or a
 * disconnect returns to the connect page, and a failed reconnect raises a dialog. AppNavHost maps
 * each route to its page.
 */
package com.gx.wsclient

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {

    /**
     * Runs before onCreate, so the context returned by LanguageManager.applyLanguage becomes the
     * base and later resource reads, including the configuration read at setContent, go through
     * it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.applyLanguage(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OrientationManager.applyOrientation(this)
        setContent {
            MaterialTheme {
                // Width is read when content is set: a 412dp phone gives false and a bottom bar,
                // an 800dp tablet gives true and a side rail.
                MainApp(isWide = resources.configuration.screenWidthDp >= 600)
            }
        }
    }
}

@Composable
fun MainApp(vm: WebSocketViewModel = viewModel(), isWide: Boolean) {
    val navController = rememberNavController()
    val loginSuccess by vm.loginSuccess.collectAsState()
    val reconnectFailed by vm.reconnectFailed.collectAsState()

    // 登录成功后跳主界面
    LaunchedEffect(loginSuccess) {
        if (loginSuccess) {
            navController.navigate(Screen.MainState.route) { mainStateNavOptions() }
        }
    }

    // The effect restarts when the read value changes and navigates only when it is true, calling
    // resetNavigationEvents after the navigate.
    LaunchedEffect(vm.navigateToConnect.value) {
        if (vm.navigateToConnect.value) {
            navController.navigate(Screen.Connect.route) { connectNavOptions() }
            vm.resetNavigationEvents()
        }
    }

    val connectionState by vm.connectionState.collectAsState()
    // Only the main state, debug and point cloud pages are sent back on DISCONNECTED; a user
    // already on the connect or FRP page stays put. The route comes from the back stack as it is
    // when the effect runs.
    LaunchedEffect(connectionState) {
        if (connectionState == ConnState.DISCONNECTED) {
            val currentRoute = navController.currentBackStackEntry?.destination?.route
            if (currentRoute == Screen.MainState.route || currentRoute == Screen.Debug.route || currentRoute == Screen.PointCloud.route) {
                navController.navigate(Screen.Connect.route) { connectNavOptions() }
            }
        }
    }

    // This order sets the item order in both the rail and the bottom bar.
    val navItems = listOf(Screen.Connect, Screen.MainState, Screen.PointCloud, Screen.Debug, Screen.Frp)
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // Wide screens put the rail beside the Scaffold, narrow ones put the bar inside it as
    // bottomBar; both pass the Scaffold's inner padding to the nav host.
    if (isWide) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            NavigationRail {
                navItems.forEach { screen ->
                    NavigationRailItem(selected = currentRoute == screen.route, onClick = { navigateTo(navController, screen) },
                        icon = { ScreenIcon(screen) }, label = { ScreenLabel(screen) })
                }
            }
            Scaffold { innerPadding ->
                AppNavHost(navController, vm, isWide, Modifier.padding(innerPadding))
            }
        }
    } else {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    navItems.forEach { screen ->
                        NavigationBarItem(
                            selected = currentRoute == screen.route,
                            onClick = { navigateTo(navController, screen) },
                            icon = { ScreenIcon(screen) },
                            label = { ScreenLabel(screen) }
                        )
                    }
                }
            }
        ) { innerPadding ->
            AppNavHost(navController, vm, isWide, Modifier.padding(innerPadding))
        }
    }

    // 重连失败提示，无论窄屏或平板均显示
    if (reconnectFailed) {
        // Visibility follows reconnectFailed alone; with an empty onDismissRequest, back or an
        // outside tap does not close it, so only the two buttons act.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    // 先断开连接
                    vm.disconnect()
                    // 跳回连接页面
                    navController.navigate(Screen.Connect.route) { connectNavOptions() }
                }) { Text("返回主界面") }
            },
            dismissButton = {
                TextButton(onClick = { vm.retryConnection() }) { Text("继续重试") }
            },
            title = { Text("连接失败") },
            text = { Text("经过多次尝试仍未连上 FundSim 服务器，可能是网络异常或服务器暂未上线。\n请点击“返回主界面”回到连接页重新尝试，或继续重试。") }
        )
    }
}

@Composable
private fun AppNavHost(navController: NavHostController, vm: WebSocketViewModel, isWide: Boolean, modifier: Modifier = Modifier) {
    // Connect is the start destination, the same page the disconnect and dialog paths send the
    // user back to.
    NavHost(navController = navController, startDestination = Screen.Connect.route, modifier = modifier) {
        composable(Screen.Connect.route) {
            ConnectPage(
                vm = vm,
                isWide = isWide
            )
        }
        composable(Screen.MainState.route) { MainStatePage(vm = vm, isWide = isWide) }
        composable(Screen.PointCloud.route) { PointCloudPage(vm = vm, isWide = isWide) }
        composable(Screen.Debug.route) { DebugScreen(vm = vm, isWide = isWide) }
        composable(Screen.Frp.route) { FrpPage(vm = vm, isWide = isWide) }
    }
}
