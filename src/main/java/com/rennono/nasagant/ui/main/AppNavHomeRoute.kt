/*
 * Hosts the main screen for the home destination and turns its callbacks into navigation. Before a
 * service opens, the code checks whether that service needs the local demo server. If the server
 * is stopped, it either starts the server at once or stores the id in pendingDemoId, which shows
 * the confirmation dialog on the next composition. A successful start always ends in openService,
 * which maps an id to a route.
 */
package com.rennono.nasagant.ui.main

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.wkdemo.WkDemoEntryStartDialog
import com.rennono.nasagant.wkdemo.WkDemoHelper
import com.rennono.nasagant.wkdemo.WkDemoLaunchConsent
import com.rennono.nasagant.wkdemo.WkDemoServer

/**
 * 首页目的地的 composable。
 *
 * - 需要本地 demo 服务但服务未运行时：已同意则直接启动服务，否则弹出 [WkDemoEntryStartDialog] 确认。
 * - 在确认框中取消时提示"未开启本地demo，该功能暂不可用"。
 */
internal class AppNavHomeRoute(
    private val salonTabRequest: MutableIntState,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val context = LocalContext.current
        // 待跳转 demo ID（非 null 时显示启动确认弹窗）
        val pendingDemoId = remember { mutableStateOf<Int?>(null) }
        val onOpenService = remember(context, navController) {
            // Takes a service id. For id 5 only, a bound UniqueCode lets the service skip the
            // demo-server check below.
            val target: (Int) -> Unit = target@{ id ->
                val bound = id == 5 && UniqueCode.isBound(context)
                val demoUrl = Prefs.serverUrl(context)
                val needsServer = id in WkDemoHelper.NEED_SERVER_IDS
                // All four conditions must hold before opening is held back. For example, id 5
                // while bound, a server URL that is not the demo URL, or a server that is already
                // running each fall through to openService.
                if (needsServer && !bound &&
                    WkDemoServer.isDemoUrl(demoUrl) &&
                    !WkDemoServer.isRunning) {
                    // 本地 demo 地址但服务未运行：检测同意状态
                    if (WkDemoHelper.isRiskWarnOff(context)) {
                        // 已同意 → 启动服务，成功后打开目标
                        WkDemoHelper.startConsentedAsync(context) { ok ->
                            if (ok) openService(context, id)
                        }
                    } else {
                        // 未同意 → 弹出确认对话框
                        pendingDemoId.value = id
                    }
                    // Returning here stops the fall-through to openService, which would otherwise
                    // open the target before the server is up.
                    return@target
                }
                openService(context, id)
            }
            target
        }
        // The simple route callbacks are remembered per navController, so MainScreen gets stable
        // lambdas across recompositions.
        val onBindAccount = remember(navController) {
            val target: () -> Unit = { navController.navigate("accountBind") }
            target
        }
        val onOpenReward = remember(navController) {
            val target: () -> Unit = { navController.navigate("reward") }
            target
        }
        val onOpenFeedback = remember(navController) {
            val target: () -> Unit = { navController.navigate("feedback") }
            target
        }
        val onOpenScanResult = remember(navController) {
            // Uri.encode keeps characters such as & or = in the scanned code from breaking the
            // query, so the whole code reaches service 13 as scanResult.
            val target: (String) -> Unit = { code -> navController.navigate("service/13?scanResult=" + Uri.encode(code)) }
            target
        }
        MainScreen(salonTabRequest, onOpenService, onBindAccount, onOpenReward, onOpenFeedback, onOpenScanResult)

        // 首次使用同意提示
        WkDemoLaunchConsent(600L)

        // Demo 启动确认顶层弹框
        val demoId = pendingDemoId.value
        if (demoId != null) {
            // Keyed on demoId so a new pending id gets a fresh callback instead of one still
            // holding the previous id.
            val onStart = remember(context, navController, demoId) {
                // Clearing pendingDemoId first closes the dialog at once, before the asynchronous
                // start reports back. A failed start opens nothing.
                val target: () -> Unit = {
                    pendingDemoId.value = null
                    // 点击开始 → 启动服务，成功后打开目标
                    WkDemoHelper.startConsentedAsync(context) { ok ->
                        if (ok) openService(context, demoId)
                    }
                }
                target
            }
            val onCancel = remember(context) {
                val target: () -> Unit = {
                    pendingDemoId.value = null
                    Toast.makeText(context, "未开启本地demo，该功能暂不可用", Toast.LENGTH_SHORT).show()
                }
                target
            }
            WkDemoEntryStartDialog(onStart, onCancel)
        }
    }

    // 按服务 ID 打开对应页面
    private fun openService(context: Context, id: Int) {
        // Ids 12, 29 and 23 go to fixed routes, and id 14 is passed with the context to a launcher
        // instead of the nav controller. Any other id, such as 7, becomes service/7.
        if (id == 12) navController.navigate("settings")
        else if (id == 29) navController.navigate("totp")
        else if (id == 23) navController.navigate("miniGames")
        else if (id == 14) launchJellyfin(context)
        else navController.navigate("service/$id")
    }
}
