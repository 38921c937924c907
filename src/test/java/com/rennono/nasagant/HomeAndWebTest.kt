/*
 * Robolectric and Compose tests for the home grid, intent-driven navigation and the in-app web
 * page. They launch MainActivity, reach home services by scrolling to them, and inspect the
 * WebView found by walking the decor view. The download test serves bytes from a local JDK
 * HttpServer, feeds URLs to the WebView's download listener and polls WebDownloadTasks. It then
 * forces a reload of the task list by resetting a private flag. The last test runs the script
 * injected at page start inside Rhino over a tiny fake DOM.
 */
package com.rennono.nasagant

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.PendingNasDownload
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.ui.web.WebDownloadTasks
import com.rennono.nasagant.ui.web.XzWebViewClient
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class HomeAndWebTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so each use fetches the application context of the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    private lateinit var act: Activity

    /**
     * Stores the launched Activity in act for webView() and waits for Compose to settle before
     * handing back the scenario.
     */
    private fun launch(i: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(i).also { it.onActivity { a -> act = a }; rule.waitForIdle() }

    private fun openHomeService(label: String) {
        // The grid can be taller than the screen, so the scrollable node is scrolled to the label
        // before the click.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
    }

    /**
     * Depth-first search from the decor view that returns the first WebView, or null when none is
     * attached.
     */
    private fun webView(v: View = act.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }

    @Test fun tapOnHomeServiceOpensItsPage_hiddenOnesLeftOut() {
        // The stored value mixes a semicolon with a comma and repeats 10; the assertion below
        // expects it rewritten to just 10.
        Prefs.set(app, "hiddenIds", "[10; 99, 10]")
        launch().use {
            // the stored list is unified and loses the id that is no service
            assertEquals("10", Prefs.get(app, "hiddenIds", ""))
            // With 10 hidden, its tile must not appear anywhere.
            rule.onAllNodesWithText("设备信息").assertCountEquals(0)
            openHomeService("时钟")
            rule.onNodeWithText("时钟").assertIsDisplayed()
            // While the service page is shown the home title is gone, and the back button must
            // bring it back.
            rule.onAllNodesWithText("工具箱").assertCountEquals(0)
            rule.onNodeWithContentDescription("返回").performClick()
            rule.onNodeWithText("工具箱").assertExists()
        }
    }

    @Test fun openServiceExtra_totpOpensTotp_unknownIdComingSoon() {
        // Each scenario is closed by use before the next launch, so the two activities never
        // overlap.
        launch(Intent(app, MainActivity::class.java).putExtra("open_service", 29)).use {
            rule.onNodeWithText("动态口令").assertIsDisplayed()
        }
        // An id with no matching service must land on the placeholder page.
        launch(Intent(app, MainActivity::class.java).putExtra("open_service", 77)).use {
            rule.onNodeWithText("敬请期待").assertIsDisplayed()
        }
    }

    @Test fun downloadShortcutOpensService19() {
        // the launcher's intent, as res/xml/shortcuts.xml declares it
        val p = app.resources.getXml(R.xml.shortcuts)
        var id: String? = null
        // The loop stops on the intent tag inside the shortcut whose first attribute is download,
        // leaving the parser positioned for Intent.parseIntent. The id is read as attribute 0, so
        // the attribute order in the XML matters.
        while (p.next() != XmlPullParser.END_DOCUMENT && !(p.name == "intent" && id == "download")) {
            if (p.eventType == XmlPullParser.START_TAG && p.name == "shortcut") id = p.getAttributeValue(0)
        }
        // service 19 (and only it) takes the pending link once a NAS address is set
        Prefs.set(app, "serverUrl", "http://127.0.0.1:9")
        PendingNasDownload.link = "http://127.0.0.1:9/a.iso"
        launch(Intent.parseIntent(app.resources, p, p)).use { rule.waitUntil(5000) { PendingNasDownload.link == null } }
    }

    @Test fun pageDownloadEndsCompletedInOfflineCache_failureMarked() {
        // Patterned rather than zero bytes, so a lost or misplaced chunk fails the array
        // comparison.
        val data = ByteArray(200_000) { (it * 7).toByte() }
        // Port 0 lets the OS pick a free port, read back below through srv.address.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Only paths under /f/ are served; /gone.bin gets the server's 404, which must leave that
        // task marked failed.
        srv.createContext("/f/") { it.sendResponseHeaders(200, data.size.toLong()); it.responseBody.use { o -> o.write(data) } }
        srv.start()
        val base = "http://127.0.0.1:${srv.address.port}"
        launch().use {
            openHomeService("时钟")
            val dl = shadowOf(webView()).downloadListener
            dl.onDownloadStart("$base/f/report.bin", "ua", "", "application/octet-stream", 0)
            dl.onDownloadStart("$base/gone.bin", "ua", "", "", 0)
            // Destructuring in this order means the newest task comes first: gone.bin was started
            // second.
            val (gone, task) = WebDownloadTasks.tasks.take(2)
            // sleeps, not waitUntil's busy loop, so the download threads get the CPU
            repeat(200) { if (task.status == 0 || gone.status == 0) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
            // 200 rounds of 50 ms give the downloads about ten seconds. Each round also drains the
            // main looper so completion callbacks posted there run.
            srv.stop(0)
            assertEquals("已失败", WebDownloadTasks.statusText(gone))
            // The finished entry's uri is a plain file path, read directly to compare with the
            // served bytes.
            val file = File(task.entry!!.uri)
            assertArrayEquals(data, file.readBytes())

            // reloaded from storage: the finished one only; it opens through the FileProvider
            WebDownloadTasks::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(null, false)
            WebDownloadTasks.tasks.clear()
            rule.onNodeWithContentDescription("返回").performClick()
            openHomeService("离线缓存")
            rule.onAllNodesWithText("gone.bin").assertCountEquals(0)
            rule.onNodeWithText("report.bin").performClick()
            // Robolectric records the ACTION_VIEW activity the click starts instead of launching
            // it.
            val open = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            // Querying the content URI checks that the provider reports the full file size, not
            // merely that a URI was built.
            app.contentResolver.query(open.data!!, null, null, null, null)!!.use {
                it.moveToFirst(); assertEquals(data.size.toLong(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
            }
            // Deleting from the list must also remove the file on disk.
            rule.onNodeWithText("删除").performClick()
            rule.onAllNodesWithText("report.bin").assertCountEquals(0)
            assertFalse(file.exists())
        }
    }

    /**
     * A minimal main-frame GET with a user gesture, enough for the client's URL checks.
     */
    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun pageBlocksAppSchemes_andServesHeicFromAssets() {
        launch().use {
            openHomeService("时钟")
            val web = webView()!!
            val client = shadowOf(web).webViewClient
            // A non-http scheme must be swallowed, returning true, and announced with a toast.
            assertTrue(client.shouldOverrideUrlLoading(web, req("weixin://dl/scan")))
            assertEquals("已拦截网页唤起APP的跳转", ShadowToast.getTextOfLatestToast())
            // This host is answered from bundled content without any network access.
            val js = client.shouldInterceptRequest(web, req("https://heic2any.local/heic2any.js"))!!
            assertTrue(js.data.reader().readText().contains("heic2any"))
        }
    }

    // The page's HEIC patch, run in Rhino over a small DOM: fetches resolve only when told.
    @Test fun heicPatchKeepsTheSrcSetWhileConverting() {
        // A bare WebView: onPageStarted injects its script, which Robolectric records as
        // lastEvaluatedJavascript instead of running it.
        val web = WebView(ApplicationProvider.getApplicationContext())
        XzWebViewClient(null, false, mutableStateOf(null)).onPageStarted(web, "http://x/", null)
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            val scope = cx.initStandardObjects()
            // The fake DOM gives HTMLImageElement a plain src accessor for the patch to wrap. Its
            // appendChild fires onload at once, so injected scripts count as loaded. Blob URLs are
            // named after the fetched URL, and each fetch settles only when its callback queued in
            // pending is called.
            val dom = """var window = this, pending = [];
                function HTMLImageElement(){}
                Object.defineProperty(HTMLImageElement.prototype, 'src', { get: function(){ return this.s; },
                  set: function(v){ this.s = v; }, configurable: true, enumerable: true });
                HTMLImageElement.prototype.addEventListener = function(){};
                var document = { createElement: function(){ return {}; }, head: { appendChild: function(s){ s.onload(); } } };
                var URL = { createObjectURL: function(b){ return 'blob:' + b.name; }, revokeObjectURL: function(){} };
                function fetch(u){ return new Promise(function(r){ pending.push(function(){
                  r({ ok: true, blob: function(){ return { type: 'image/jpeg', name: u }; } }); }); }); }"""
            // The fake DOM is evaluated first in the same string so the patch sees these globals
            // when it runs.
            cx.evaluateString(scope, dom + shadowOf(web).lastEvaluatedJavascript, "page", 1, null)
            // a goes from a HEIC to a JPEG, so the late conversion of a.heic must not overwrite
            // a.jpg. b goes from one HEIC to another, so only c.heic may land.
            val run = """var a = new HTMLImageElement(), b = new HTMLImageElement();
                a.src = 'a.heic'; a.src = 'a.jpg'; b.src = 'b.heic'; b.src = 'c.heic';"""
            cx.evaluateString(scope, run, "run", 1, null)
            // Draining microtasks lets the patch reach its fetch calls before they are resolved.
            cx.processMicrotasks()
            cx.evaluateString(scope, "pending.forEach(function(f){ f(); });", "fetched", 1, null)
            // A second drain runs the blob and src updates that follow the resolved fetches.
            cx.processMicrotasks()
            assertEquals("a.jpg", cx.evaluateString(scope, "a.src", "a", 1, null))
            assertEquals("blob:c.heic", cx.evaluateString(scope, "b.src", "b", 1, null))
        } finally {
            // Rhino contexts are tied to the thread; exit releases this one even when an assertion
            // fails.
            Context.exit()
        }
    }
}
