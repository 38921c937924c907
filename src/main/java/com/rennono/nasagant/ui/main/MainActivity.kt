/*
 * Hosts the app's single activity and its Compose navigation. MainActivity runs startup setup,
 * turns launch and new intents into shared state holders (a service id, a one-shot shortcut target
 * and a salon tab request), and checks the clipboard each time it returns to the foreground with
 * window focus. AppNav watches those holders and the CjClipboard fields through LaunchedEffect,
 * navigates the NavHost and shows the download confirmation dialog. MainScreen draws the four-tab
 * bottom bar and keeps the salon WebView alive across tab switches. The NAS pages check the server
 * setting, resolve a URL and then open it in WebViewPage.
 */
package com.rennono.nasagant.ui.main

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import com.rennono.nasagant.App
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.net.CjClipboard
import com.rennono.nasagant.net.CjCode
import com.rennono.nasagant.net.CjStore
import com.rennono.nasagant.net.ClubUnread
import com.rennono.nasagant.net.PendingNasDownload
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.net.readClipboardText
import com.rennono.nasagant.push.MessageAlarmReceiver
import com.rennono.nasagant.push.Notifications
import com.rennono.nasagant.push.PollWorker
import com.rennono.nasagant.push.PushPoller
import com.rennono.nasagant.push.ReminderScheduler
import com.rennono.nasagant.shortcut.Shortcuts
import com.rennono.nasagant.ui.mediafeed.MediaFeedScreen
import com.rennono.nasagant.ui.offline.OfflineCacheScreen
import com.rennono.nasagant.ui.push.PushMessageScreen
import com.rennono.nasagant.ui.push.ReminderPlanScreen
import com.rennono.nasagant.ui.scan.ScanCodeScreen
import com.rennono.nasagant.ui.share.ComingSoonScreen
import com.rennono.nasagant.ui.share.DeviceInfoScreen
import com.rennono.nasagant.ui.share.FileShareInfoScreen
import com.rennono.nasagant.ui.share.PublicIpScreen
import com.rennono.nasagant.ui.theme.NasagantTheme
import com.rennono.nasagant.ui.tools.ToolsScreen
import com.rennono.nasagant.ui.tvpush.TvPushScreen
import com.rennono.nasagant.ui.web.WebViewPage
import com.rennono.nasagant.wkdemo.WkDemoHelper
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * The state holders below live as long as the activity instance and are handed to AppNav, so
 * writes from onNewIntent reach the UI without recreating it.
 */
class MainActivity : ComponentActivity() {

    /**
     * -1 means no service to open; onNewIntent only overwrites it with service ids of 0 or more.
     */
    private val openServiceState = mutableIntStateOf(-1)
    /** 长按图标预设的发送目标，一次性 */
    private val shortcutTargetState = mutableStateOf<String?>(null)
    /**
     * Tab index requested from outside MainScreen; it starts at -1 so nothing is requested, and
     * AppNav sets 2 for the club shortcut. MainScreen reacts only when the value changes, so
     * writing 2 while it already holds 2 does not select the tab again.
     */
    private val salonTabRequest = mutableIntStateOf(-1)
    /**
     * Last clipboard text seen in this process, used to ignore identical text on later foregrounds
     * before any decoding; the Prefs key clipHandledText is the copy that survives restarts.
     */
    private var lastHandledClip: String? = null
    /** 窗口失焦时不读剪贴板，回到前台后再检测 */
    private var pendingClipCheck = false
    /** 长按图标启动后跳过剪切板检测一次 */
    private var skipNextClipCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Storage init and Prefs migrations come before the notification, scheduling and intent
        // steps and before setContent, so any of those that read Prefs or CjStore see migrated
        // data.
        CjStore.init(this)
        Prefs.migrateUnifiedServiceIds(this)
        Prefs.migrateHiddenIds(this)
        Notifications.ensureChannels(this)
        requestNotificationPermissionIfNeeded()
        MessageAlarmReceiver.scheduleNext(this)
        PollWorker.ensure(this)
        ReminderScheduler.rescheduleFromSnapshot(this)
        // A null intent or a missing extra gives -1, which AppNav treats as nothing to open.
        openServiceState.intValue = intent?.getIntExtra("open_service", -1) ?: -1
        val shortcutTarget = Shortcuts.targetFromIntent(intent)
        // Only a non-null target is stored; AppNav sets it back to null after acting on it, so
        // each shortcut is handled once.
        if (shortcutTarget != null) {
            shortcutTargetState.value = shortcutTarget
            skipNextClipCheck = true
        }

        // The holders are passed as objects rather than values, so AppNav and MainScreen read and
        // write the same state that onNewIntent later updates.
        setContent {
            NasagantTheme {
                AppNav(
                    openServiceState = openServiceState,
                    shortcutTargetState = shortcutTargetState,
                    salonTabRequest = salonTabRequest,
                )
            }
        }
    }

    /**
     * Asks only on API 33 (TIRAMISU) or later, where posting notifications needs a runtime grant,
     * and only while it is not yet granted; 100 is the request code passed to the system.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                100
            )
        }
    }

    /**
     * Unlike onCreate, a missing or negative open_service extra leaves the current value alone.
     * Sending the same id again does not navigate again, because AppNav's effect is keyed on the
     * value and an unchanged value does not restart it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val serviceId = intent.getIntExtra("open_service", -1)
        if (serviceId >= 0) openServiceState.intValue = serviceId
        val shortcutTarget = Shortcuts.targetFromIntent(intent)
        if (shortcutTarget != null) {
            shortcutTargetState.value = shortcutTarget
            skipNextClipCheck = true
        }
    }

    override fun onResume() {
        super.onResume()
        WkDemoHelper.syncRunningDemoHost(this)
        // Newer Android versions let only the focused app read the clipboard, so the check waits
        // for window focus.
        if (hasWindowFocus()) {
            checkClipboardOnForeground()
        } else {
            pendingClipCheck = true
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The flag is cleared before checking, so later focus changes do not repeat the check
        // until the next onResume sets it again.
        if (hasFocus && pendingClipCheck) {
            pendingClipCheck = false
            checkClipboardOnForeground()
        }
    }

    /**
     * Filters in order: the one-shot skip after a shortcut launch, an unreadable or blank
     * clipboard, text equal to the last seen in this process, and text stored in Prefs as handled.
     * What is left is tried as a Cj entry first, then as a download link. Example: copying the
     * same link and resuming twice acts only once, since lastHandledClip matches on the second
     * resume.
     */
    private fun checkClipboardOnForeground() {
        if (skipNextClipCheck) {
            skipNextClipCheck = false
            return
        }
        val text = readClipboardText(this) ?: return
        if (text.isBlank() || text == lastHandledClip) return
        // Recorded before the Prefs and decode checks, so text that is neither a Cj entry nor a
        // link is also skipped on later resumes in this process.
        lastHandledClip = text
        if (text == Prefs.get(this, "clipHandledText", "")) return
        val cj = CjCode.decodeCjEntry(text)
        // A decoded entry is stored and flags AppNav to open service 24; the return means the same
        // text is never also offered as a download.
        if (cj != null) {
            CjStore.add(cj)
            CjClipboard.pendingOpenMessages = true
            return
        }
        val dlLink = CjCode.matchDownloadLink(text)
        // An empty match means no link. Both the matched link and the full clipboard text are
        // kept: AppNav shows the link, and consumeHandled saves the full text under
        // clipHandledText, which the Prefs comparison above checks.
        if (dlLink.isNotEmpty()) {
            CjClipboard.pendingDownloadLink = dlLink
            CjClipboard.pendingDownloadRaw = text
        }
    }
}

private const val JELLYFIN_PACKAGE = "org.jellyfin.mobile"

/**
 * Starts the package's launcher activity when the package manager returns a launch intent for it;
 * otherwise shows a short toast saying it is not installed.
 */
fun launchJellyfin(context: Context) {
    val intent = context.packageManager.getLaunchIntentForPackage(JELLYFIN_PACKAGE)
    if (intent != null) {
        context.startActivity(intent)
    } else {
        Toast.makeText(context, "当前机器尚未安装JellyFin", Toast.LENGTH_SHORT).show()
    }
}

@Composable
fun AppNav(
    openServiceState: State<Int>,
    shortcutTargetState: MutableState<String?>,
    salonTabRequest: MutableIntState,
) {
    val navController = rememberNavController()
    // Keyed on the service id, so it runs on first composition and again only when onNewIntent
    // writes a different id; negative values do nothing.
    LaunchedEffect(openServiceState.value) {
        val sid = openServiceState.value
        if (sid >= 0) {
            // Three ids have their own routes; any other non-negative id goes to service/{id}.
            // Example: 12 navigates to settings, 5 to service/5.
            val route = when (sid) {
                12 -> "settings"
                23 -> "miniGames"
                29 -> "totp"
                else -> "service/$sid"
            }
            if (navController.currentDestination?.route != route) {
                navController.navigate(route)
            }
        }
    }
    // The flag is set by the clipboard check and cleared here before navigating, so each decoded
    // entry opens service 24 at most once.
    LaunchedEffect(CjClipboard.pendingOpenMessages) {
        if (CjClipboard.pendingOpenMessages) {
            CjClipboard.pendingOpenMessages = false
            if (navController.currentDestination?.route != "service/24") {
                navController.navigate("service/24")
            }
        }
    }
    // App shortcut target: consumed once, then navigates to its page.
    LaunchedEffect(shortcutTargetState.value) {
        // Cleared at once so the target is handled once; the null write restarts the effect, which
        // then returns at this null check.
        val target = shortcutTargetState.value ?: return@LaunchedEffect
        shortcutTargetState.value = null
        when (target) {
            "club" -> {
                // Returns to main by popping back to it (non-inclusive) rather than pushing a new
                // entry, then asks MainScreen for tab 2 through salonTabRequest.
                if (navController.currentDestination?.route != "main") navController.popBackStack("main", false)
                salonTabRequest.intValue = 2
            }
            "scan" -> navController.navigate("service/13")
            "totp" -> if (navController.currentDestination?.route != "totp") navController.navigate("totp")
            "media" -> navController.navigate("service/30")
            "download" -> navController.navigate("service/19")
        }
    }
    // Each route's content comes from a helper that returns a lambda, invoked with the composable
    // scope and the back-stack entry.
    NavHost(navController = navController, startDestination = "main") {
        composable("main") {
            AppNavHomeRoute(salonTabRequest, navController)(this, it)
        }
        // id is a string argument and scanResult an optional query argument defaulting to empty,
        // so a plain service/19 also matches this pattern.
        composable(
            route = "service/{id}?scanResult={scanResult}",
            arguments = listOf(
                navArgument("id") { type = NavType.StringType },
                navArgument("scanResult") { type = NavType.StringType; defaultValue = "" },
            ),
        ) {
            ServiceRoute(navController)(this, it)
        }
        composable("settings") {
            SettingsRoute(navController)(this, it)
        }
        composable("web") {
            WebRoute(navController)(this, it)
        }
        composable("totp") {
            TotpRoute(navController)(this, it)
        }
        composable("feedback") {
            FeedbackRoute(navController)(this, it)
        }
        composable("accountBind") {
            AccountBindRoute(navController)(this, it)
        }
        composable("reward") {
            AppNavRewardRoute(navController)(this, it)
        }
        composable("deviceManage") {
            AppNavDeviceRoute(navController)(this, it)
        }
        composable("miniGames") {
            AppNavMiniGamesRoute(navController)(this, it)
        }
        composable("snake") {
            AppNavSnakeRoute(navController)(this, it)
        }
        composable("spider") {
            AppNavSpiderRoute(navController)(this, it)
        }
    }
    // Pending download link from the clipboard: confirm, then open service 19 with the
    // link handed off via PendingNasDownload.
    CjClipboard.pendingDownloadLink?.let { dlLink ->
        val ctx = LocalContext.current
        val handledSnapshot = CjClipboard.pendingDownloadRaw  // raw text to remember on accept/dismiss
        // Shown while pendingDownloadLink is non-null. Every exit calls consumeHandled first,
        // which clears the link and removes the dialog; confirm then hands the link to
        // PendingNasDownload, where NasServicePage takes it once for injection.
        AlertDialog(
            onDismissRequest = { consumeHandled(handledSnapshot, ctx) },
            confirmButton = {
                TextButton(onClick = {
                    consumeHandled(handledSnapshot, ctx)
                    PendingNasDownload.link = dlLink
                    navController.navigate("service/19")
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { consumeHandled(handledSnapshot, ctx) }) { Text("取消") } },
            title = { Text("下载确认") },
            text = { Text("检测到下载链接，是否下载到NAS？\n$dlLink") },
        )
    }
}

// Remembers the handled clipboard text and clears the pending download link.
private fun consumeHandled(rawSnapshot: String?, context: Context) {
    // A null snapshot skips the Prefs write, but both pending fields are still cleared.
    if (rawSnapshot != null) Prefs.set(context, "clipHandledText", rawSnapshot)
    CjClipboard.pendingDownloadLink = null
    CjClipboard.pendingDownloadRaw = null
}

@Composable
fun MainScreen(
    salonTabRequest: State<Int>,
    onOpenService: (Int) -> Unit,
    onOpenAccountBind: () -> Unit,
    onOpenReward: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenScanResult: (String) -> Unit = {},
) {
    // rememberSaveable keeps the tab across configuration changes; salonJumpUrl below uses plain
    // remember, so after recreation it is null again and the salon falls back to its default URL.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // External tab request — applied only when a valid tab index is requested.
    LaunchedEffect(salonTabRequest.value) {
        val tab = salonTabRequest.value
        // Values outside 0..3, such as the initial -1, leave the current tab unchanged.
        if (tab in 0..3) selected = tab
    }
    // Salon URL requested from the mine tab; overrides the default salon URL.
    var salonJumpUrl by remember { mutableStateOf<String?>(null) }
    Scaffold(
        bottomBar = {
            val inDark = isSystemInDarkTheme()
            val fontScale = LocalDensity.current.fontScale
            val items = listOf(
                Triple("首页", R.drawable.ic_home, R.drawable.ic_home_checked),
                Triple("镜像", R.drawable.ic_stores, R.drawable.ic_stores_checked),
                Triple("沙龙", R.drawable.ic_activities, R.drawable.ic_activities_checked),
                Triple("我的", R.drawable.ic_mine, R.drawable.ic_mine_checked),
            )
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                // Reads ClubUnread.count on each composition; the badge appears only on tab 2 with
                // a positive count. Tapping tab 2 clears salonJumpUrl so the salon goes back to
                // its default URL.
                @Composable
                fun TabItem(tabIndex: Int, label: String, iconRes: Int, activeIconRes: Int) {
                    val isActive = selected == tabIndex
                    val unread = ClubUnread.count  // 沙龙图标红点
                    Column(
                        modifier = Modifier.fillMaxHeight().clickable {
                            if (tabIndex == 2) salonJumpUrl = null
                            selected = tabIndex
                        },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // BadgedBox keeps the icon centered regardless of the badge.
                        BadgedBox(badge = {
                            if (tabIndex == 2 && unread > 0) Badge(modifier = Modifier.offset(x = (-8).dp, y = 8.dp)) {
                                // Example: a count of 7 shows 7, while 100 or 150 shows 99+.
                                Text(if (unread >= 100) "99+" else "$unread")
                            }
                        }) {
                            Image(
                                painter = painterResource(if (isActive) activeIconRes else iconRes),
                                contentDescription = label,
                                modifier = Modifier.size(26.dp),
                                colorFilter = if (inDark) {
                                    ColorFilter.tint(Color(0xFFB5B5B5))
                                } else if (!isActive) {
                                    ColorFilter.tint(MaterialTheme.colorScheme.onSurfaceVariant)
                                } else null,
                            )
                        }
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = label,
                            fontSize = 12.sp,
                            color = if (inDark) {
                                // Unlike the icons, label colors differ between active and
                                // inactive in both themes, and active labels are also heavier.
                                if (isActive) Color(0xFFCFCFCF) else Color(0xFF9A9A9A)
                            } else if (isActive) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                            fontWeight = if (isActive) FontWeight.W600 else FontWeight.Normal,
                            softWrap = false,
                        )
                    }
                }

                // Two items per half with a fixed 80dp gap in the middle; row height shrinks
                // as the system font scale grows.
                @Composable
                fun ItemsRow() {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(start = 20.dp, end = 20.dp)
                            .height(minOf(60.dp, 72.dp / fontScale)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Both halves get equal weight, so tabs 0 and 1 share the left part and
                        // tabs 2 and 3 the right part, with the 80dp gap between them.
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            for (i in 0..1) TabItem(i, items[i].first, items[i].second, items[i].third)
                        }
                        Spacer(Modifier.width(80.dp))
                        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                            for (i in 2..3) TabItem(i, items[i].first, items[i].second, items[i].third)
                        }
                    }
                }
                // Keep the tab order left-to-right under RTL layouts.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ItemsRow()
                    }
                }
            }
        },
    ) { padding ->
        val unreadCtx = LocalContext.current
        // Start the unread counter and the push poller once the main screen is composed.
        DisposableEffect(Unit) {
            // Runs each time this content enters composition, such as on returning to the main
            // route, so both start calls can happen more than once; onDispose stops neither of
            // them.
            ClubUnread.start(unreadCtx)
            PushPoller.start(unreadCtx)
            onDispose { }
        }
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Tab 2 draws nothing in this when; its content comes from SalonTabKeepAlive below.
            when (selected) {
                0 -> HomeTab(Modifier.matchParentSize(), onOpenService)
                1 -> StoresTab(Modifier.matchParentSize())
                2 -> Unit
                // The first callback opens service 12 through onOpenService; the last one switches
                // to the salon tab and replaces salonJumpUrl only when it is given a non-null URL.
                3 -> MineTab(Modifier.matchParentSize(), { onOpenService(12) }, onOpenService, onOpenScanResult, onOpenAccountBind, onOpenReward, onOpenFeedback, { url -> if (url != null) salonJumpUrl = url; selected = 2 })
            }
            // The salon page stays composed outside the when-branch so it survives tab switches;
            // its visibility follows `selected`.
            SalonTabKeepAlive(salonJumpUrl, visible = (selected == 2))
        }
    }
}

/**
 * 沙龙页：内置 WebView，首次显示后一直保留（切到别的 tab 也不销毁）。
 * 以相同 URL 再次显示时重新加载页面。
 */
@Composable
private fun SalonTabKeepAlive(jumpUrl: String?, visible: Boolean) {
    val ctx = LocalContext.current
    val uniqueCode = remember { mutableStateOf(UniqueCode.currentCode(ctx)) }
    val webView = remember { mutableStateOf<WebView?>(null) }
    val loadedOnce = remember { mutableStateOf(false) }
    val loadedUrl = remember { mutableStateOf<String?>(null) }
    val clubBase = "http://portal.example/club/?user="
    // A jump URL from the mine tab wins; otherwise the default URL is built from the unique code,
    // so when ensureCode changes that code the URL changes too and the effect below runs again.
    val url   = jumpUrl ?: (clubBase + uniqueCode.value)
    // Ensure the unique code exists and refresh the URL with it.
    LaunchedEffect(Unit) { uniqueCode.value = UniqueCode.ensureCode(ctx) }
    // First show only marks the page as shown; re-showing with an unchanged URL reloads it.
    LaunchedEffect(visible, url) {
        // Nothing happens while hidden. Example: the first show sets loadedOnce and records the
        // URL; leaving and returning with the same URL reloads the WebView; returning with a
        // different URL only records it and hands it to WebViewPage, without a reload.
        if (visible) {
            if (loadedOnce.value) {
                if (loadedUrl.value == url) webView.value?.reload()
            } else {
                loadedOnce.value = true
            }
            loadedUrl.value = url
        }
    }
    // Render nothing until the tab is first shown.
    if (!loadedOnce.value) return
    // Hidden by offsetting it off-screen instead of removing it, so the WebView stays alive.
    Column(
        modifier = Modifier.fillMaxSize()
            .offset(y = if (visible) 0.dp else 2400.dp),
    ) {
        TabTitle("沙龙", Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // onWebViewReady stores the instance so the effect above can reload it; until then webView
        // is null and the reload is skipped.
        WebViewPage(pageTitle = "沙龙", pageUrl = url, transparentTheme = false, onBack = null, modifier = Modifier.weight(1f), false, onWebViewReady = { w -> webView.value = w }, webHistoryBack = true)
    }
}

/**
 * 服务页：已知 id 显示内置页面，NAS 服务走 NAS 页面，其余按 URL 打开网页，
 * 无 URL 时显示"即将提供"占位页。
 */
@Composable
fun ServiceScreen(
    id: Int,
    scanResult: String = "",
    onBack: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onWebViewRequested: (String, String) -> Unit,
) {
    // Unknown ids get an empty title. Branches are checked in order, so ids with built-in screens
    // never reach the URL lookup; for example, id 19 goes to NasServicePage and id 8 to the else
    // branch.
    val title = Services.byId(id)?.label ?: ""
    when {
        id == 10 -> DeviceInfoScreen(onBack)
        id == 1 -> FileShareInfoScreen(onBack)
        id == 4 -> PublicIpScreen(onBack)
        id == 13 -> ScanCodeScreen(onBack, scanResult)
        id == 33 -> TvPushScreen(onBack)
        id == 30 -> MediaFeedScreen(onBack)
        id == 34 -> ToolsScreen(onBack)
        id == 24 -> PushMessageScreen(onBack, onWebViewRequested)
        id == 18 -> ReminderPlanScreen(onBack)
        id == 31 -> OtStatsScreen(onBack)
        id == 32 -> OfflineCacheScreen(onBack)
        id == 5 -> NasNaviPage(onBack, onNavigateToSettings, onWebViewRequested)
        id == 2 || id == 7 || id == 19 || id == 20
            || id == 21 || id == 22 ->
            NasServicePage(svcId = id, title = title, onBack, onNavigateToSettings, onWebViewRequested)
        else -> {
            // 服务 8 显示期间保持屏幕常亮，离开后恢复
            val ctx = LocalContext.current
            if (id == 8) DisposableEffect(Unit) {
                // The cast gives null when the context is not an Activity, and then both adding
                // and clearing the flag are skipped.
                val w = (ctx as? Activity)?.window
                w?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                onDispose { w?.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
            }
            // A null URL from Services.targetUrl shows the placeholder page instead of a web page.
            val url = Services.targetUrl(id, Prefs.serverUrl(ctx))
            if (url != null) {
                WebViewPage(pageTitle = title, pageUrl = url, transparentTheme = true, onBack = onBack)
            } else {
                ComingSoonScreen(title = title, message = "「$title」将在下一轮版本提供", true, onBack = onBack)
            }
        }
    }
}

/** NAS导航(service=5)：未配置服务器时显示 ServerBlockedScreen；解析 URL 期间显示转圈，之后打开导航网页。 */
@Composable
private fun NasNaviPage(onBack: () -> Unit, onNavigateToSettings: () -> Unit, onWebViewRequested: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val navUrl = remember { mutableStateOf<String?>(null) }
    val blocked = remember { mutableStateOf(false) }
    val check = remember { mutableIntStateOf(0) }   // 递增后重新执行检查
    // Keyed on check, so each retry from ServerBlockedScreen resets state and reruns the whole
    // resolution; while it runs navUrl is null and the spinner shows.
    LaunchedEffect(check.intValue) {
        blocked.value = false; navUrl.value = null
        val base = Prefs.serverUrl(ctx)
        if (!AutoLogin.isServerConfigured(base)) { blocked.value = true; return@LaunchedEffect }
        val nas = try {  // 提取 scheme+host（剥 path/query, 如 https://x/download/ → https://x）
            val u = URI(Prefs.nasBase(base)); "${u.scheme}://${u.host}"
        } catch (e: Exception) {
            // If the value cannot be parsed as a URI, the unparsed nasBase value is used as the
            // origin.
            Prefs.nasBase(base)
        }
        // Accounts that are not bound get the generic endpoint straight away, together with a long
        // toast, and skip the network check.
        if (!UniqueCode.isBound(ctx)) {
            Toast.makeText(ctx, "未登录账号无法使用自定义url，只能使用通用端口", Toast.LENGTH_LONG).show()
            navUrl.value = "http://portal.example/navi/index.php?url=" + nas; return@LaunchedEffect
        }
        val navBase = "http://portal.example/navi/index.php?url="        // 通用导航端点
        val hwPrefix = "http://portal.example/navi/index_2026.php?hw_auth="
        val accountUid = PushRepo.accountUid(ctx)
        if (accountUid.isEmpty()) {
            navUrl.value = navBase + nas; return@LaunchedEffect        // 无账号标识=使用通用端点
        }
        // 预检 hw_auth 地址：响应含"not found"→使用通用端点；其余响应或请求出错→使用 hw_auth 地址。
        val notFound = withContext(Dispatchers.IO) {
            try {
                // Blocking call run on the IO dispatcher; the body is read fully into a string and
                // use closes the response. A null body counts as not containing the marker.
                App.okHttp.newCall(
                    Request.Builder().url(hwPrefix + accountUid).build()
                ).execute().use { resp ->
                    (resp.body?.string() ?: "").contains("not found")
                }
            } catch (_: Exception) { false }
        }
        // Example: a body containing not found gives the generic endpoint with the NAS origin; any
        // other body, whatever the HTTP status, or an exception gives the hw_auth address with the
        // account uid.
        navUrl.value = if (notFound) navBase + nas else hwPrefix + accountUid
    }
    val url = navUrl.value
    when {
        blocked.value -> ServerBlockedScreen(onBack, onNavigateToSettings, onWebViewRequested, onCheck = { check.intValue += 1 })
        url == null -> Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) { CircularProgressIndicator() }
        else -> WebViewPage(pageTitle = "NAS导航", pageUrl = url, transparentTheme = true, onBack = onBack)
    }
}

/** NAS 服务页（service=2/7/19/20/21/22）：按服务解析自动登录 URL，再在内置 WebView 中打开。 */
@Composable
private fun NasServicePage(svcId: Int, title: String, onBack: () -> Unit, onNavigateToSettings: () -> Unit, onWebViewRequested: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // State is keyed on svcId, so switching to another NAS service starts from a null URL instead
    // of showing the previous service's page.
    val serviceUrl = remember(svcId) { mutableStateOf<String?>(null) }
    val blocked = remember(svcId) { mutableStateOf(false) }
    val check = remember(svcId) { mutableIntStateOf(0) }
    // 页面加载后注入的脚本（service=19 的待下载链接）
    val injectJs = remember(svcId) { mutableStateOf<String?>(null) }
    // Keyed on svcId and check, so a retry reruns resolution; service 21 gets the current time in
    // its path on each run, so every resolution gives a different URL.
    LaunchedEffect(svcId, check.intValue) {
        blocked.value = false; serviceUrl.value = null
        val base = Prefs.serverUrl(ctx)
        if (!AutoLogin.isServerConfigured(base)) { blocked.value = true; return@LaunchedEffect }
        val resolved = when (svcId) {
            2 -> AutoLogin.resolve(ctx, "/", true)
            7 -> AutoLogin.resolve(ctx, "/speedtest", false)
            21 -> AutoLogin.resolve(ctx, "/debug?radom=" + System.currentTimeMillis(), false)
            22 -> AutoLogin.resolve(ctx, "/post", true)
            19 -> AutoLogin.resolve(ctx, "/downloads", true)
            20 -> AutoLogin.resolve(ctx, "/chat", true)
            else -> null
        }
        // May be null, either for an id outside the listed ones or if AutoLogin.resolve returns
        // null, and then the spinner stays on screen.
        serviceUrl.value = resolved
        // 下载页：把待下载链接转成注入脚本交给 WebView，且只使用一次。
        if (svcId == 19) {
            // The link is removed from PendingNasDownload as it is taken, so a retry or a later
            // visit to the download page does not inject it again, while injectJs keeps the script
            // for this composition.
            val dl = PendingNasDownload.link
            if (dl != null) {
                PendingNasDownload.link = null
                injectJs.value = CjCode.buildDownloadInjectScript(dl)
            }
        }
    }
    val url = serviceUrl.value
    when {
        blocked.value -> ServerBlockedScreen(onBack, onNavigateToSettings, onWebViewRequested, onCheck = { check.intValue += 1 })
        url == null -> Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) { CircularProgressIndicator() }
        else -> WebViewPage(pageTitle = title, pageUrl = url, transparentTheme = true, onBack = onBack,
                            injectJsPostLoad = injectJs.value)
    }
}
