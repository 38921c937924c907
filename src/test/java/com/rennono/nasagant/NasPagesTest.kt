/*
 * Tests NAS pages against the demo server and the WebView. launch opens a service id, and call
 * sends a GET, or a form POST when fields are given, returning code and body. shownUrl waits for
 * the indeterminate progress indicator to vanish before reading the WebView's last loaded URL. A
 * page counts as the demo home when fetching that URL returns the demo marker text. The server is
 * stopped after every test.
 */
package com.rennono.nasagant

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.wkdemo.WkDemoPages
import com.rennono.nasagant.wkdemo.WkDemoServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.Request
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NasPagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = App.instance
    @After fun stop() = WkDemoServer.stop()

    private fun launch(id: Int) = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("open_service", id))
    private fun call(url: String, vararg form: Pair<String, String>) = App.okHttp.newCall(Request.Builder().url(url).apply {
        if (form.isNotEmpty()) post(FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build())
    }.build()).execute().use { it.code to it.body!!.string() }
    /**
     * Waits until the matcher's nodes are present when shown is true, or gone when it is false.
     */
    private fun wait(m: SemanticsMatcher, shown: Boolean) = rule.waitUntil(5000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() == shown }
    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    /** 打开的页面地址：WebView 加载的 URL。 */
    private fun shownUrl(s: ActivityScenario<MainActivity>): String? {
        // Reading before the indeterminate indicator disappears could return an earlier URL or
        // none.
        wait(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), false)
        var u: String? = null
        s.onActivity { u = find(it.window.decorView)?.let { w -> shadowOf(w).lastLoadedUrl } }
        return u
    }
    /**
     * Fetching the loaded URL again, token included, must return the demo home page.
     */
    private fun assertDemoHome(s: ActivityScenario<MainActivity>) =
        assertTrue(call(shownUrl(s)!!).second.contains("本地demo NAS"))

    @Test fun noServer_blocked_thenSavedCheckedAddressOpensLoggedInPage() {
        WkDemoServer.start(ctx)
        val s = launch(2)
        // An address that cannot be reached is saved and checked first, so the error text must
        // appear.
        rule.onNodeWithText("NAS 地址").performTextInput("127.0.0.1:1")
        rule.onNodeWithText("保存并检测").performClick()
        wait(hasText("无法访问该地址"), true)
        rule.onNodeWithText("NAS 地址").performTextReplacement(WkDemoServer.baseUrl())
        rule.onNodeWithText("保存并检测").performClick()
        // The button disappearing means the check passed and the page replaced the form.
        wait(hasText("保存并检测"), false)
        assertDemoHome(s)
    }

    @Test fun demoUrlServerStopped_homeOpenAsks_cancelToasts_startOpensPage() {
        // A stored demo address while the server is off makes the NAS home button ask whether to
        // start it.
        Prefs.set(ctx, "serverUrl", "http://127.0.0.1:${WkDemoServer.PORT}")
        val s = ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("NAS首页").performClick()
        rule.onNodeWithText("取消").performClick()
        assertEquals("未开启本地demo，该功能暂不可用", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("NAS首页").performClick()
        rule.onNodeWithText("开启").performClick()
        rule.waitUntil(5000) { WkDemoServer.isRunning }
        // The Mine tab label vanishing shows that the NAS page has replaced the home screen.
        wait(hasText("我的"), false)
        assertDemoHome(s)
    }

    @Test fun navi_genericWhenUnbound_hwAuthWhenBound() {
        // Unbound, only the host is passed to the generic navigation page: the port and path are
        // dropped.
        Prefs.set(ctx, "serverUrl", "nas.local:5000/nas")
        var s = launch(5)
        assertEquals("http://portal.example/navi/index.php?url=http://nas.local", shownUrl(s))
        assertEquals("未登录账号无法使用自定义url，只能使用通用端口", ShadowToast.getTextOfLatestToast())
        // Toasts are reset so the second launch can prove that none is shown.
        s.close(); ShadowToast.reset()
        Prefs.set(ctx, "accountUid", "u7")
        s = launch(5)
        // portal.example 不可达：预检出错，用 hw_auth 地址
        assertEquals("http://portal.example/navi/index_2026.php?hw_auth=u7", shownUrl(s))
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test fun demoServer_loginGuards_downloadsFetchLink_chatStores() {
        WkDemoServer.start(ctx)
        val b = WkDemoServer.baseUrl()
        Prefs.set(ctx, "serverUrl", b)
        // A bad token gives 401 and a wrong password 403.
        assertEquals(401, call("$b/?token=bad").first)
        assertEquals(403, call("$b/login", "user" to WkDemoPages.USER, "pass" to "bad").first)
        // AutoLogin returns a /downloads URL carrying the token, which the raw calls below reuse.
        val t = runBlocking { AutoLogin.resolve(ctx, "/downloads", true) }!!.substringAfter("token=")
        val src = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        src.createContext("/f/a.bin") { it.sendResponseHeaders(200, 3); it.responseBody.use { o -> o.write(byteArrayOf(1, 2, 3)) } }
        src.start()
        // One URL exists and one does not. The demo server must save the first and leave a .failed
        // marker for the second.
        for (f in listOf("a.bin", "none")) call("$b/downloads?token=$t", "url" to "http://127.0.0.1:${src.address.port}/f/$f")
        val dir = File(WkDemoServer.rootDir(ctx), "downloads")
        rule.waitUntil(5000) { File(dir, "a.bin").exists() && File(dir, "none.failed").exists() }
        src.stop(0)
        assertEquals(listOf<Byte>(1, 2, 3), File(dir, "a.bin").readBytes().toList())
        call("$b/chat?token=$t", "msg" to "你好")
        // A plain GET of the chat page must show the stored message.
        assertTrue(call("$b/chat?token=$t").second.contains("你好"))
    }
}
