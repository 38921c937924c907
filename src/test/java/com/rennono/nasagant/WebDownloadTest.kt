package com.rennono.nasagant

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.ui.web.WebDownloadTasks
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebDownloadTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun openHomeService(label: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
    }

    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }

    @Test fun pageDownloadEndsCompletedInOfflineCache() {
        val data = ByteArray(200_000) { (it * 7).toByte() }
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { it.sendResponseHeaders(200, data.size.toLong()); it.responseBody.use { o -> o.write(data) } }
        srv.start()
        val url = "http://127.0.0.1:${srv.address.port}/f/report.bin"
        openHomeService("时钟")
        shadowOf(webView()).downloadListener.onDownloadStart(url, "ua", "attachment; filename=\"report.bin\"", "application/octet-stream", 0)
        val task = WebDownloadTasks.tasks.first { it.url == url }
        // sleeps (not waitUntil's busy loop) so the download thread gets the CPU
        repeat(200) { if (task.status == 0) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        srv.stop(0)
        val file = File(task.entry!!.uri)
        assertArrayEquals(data, file.readBytes())

        // still there after a reload from storage
        WebDownloadTasks::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(null, false)
        WebDownloadTasks.tasks.clear()
        rule.onNodeWithContentDescription("返回").performClick()
        openHomeService("离线缓存")
        assertEquals(file.path, WebDownloadTasks.tasks.single { it.url == url }.entry!!.uri)
        rule.onNodeWithText("report.bin").performClick()
        val open = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // the FileProvider answers for the saved file
        rule.activity.contentResolver.query(open.data!!, null, null, null, null)!!.use {
            it.moveToFirst(); assertEquals(data.size.toLong(), it.getLong(it.getColumnIndex(OpenableColumns.SIZE)))
        }
        rule.onNodeWithText("删除").performClick()
        rule.onAllNodesWithText("report.bin").assertCountEquals(0)
        assertFalse(file.exists())
    }

    private fun req(u: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test fun pageBlocksAppSchemes_andServesHeicFromAssets() {
        openHomeService("时钟")
        val web = webView()!!
        val client = shadowOf(web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(web, req("weixin://dl/scan")))
        assertEquals("已拦截网页唤起APP的跳转", ShadowToast.getTextOfLatestToast())
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://a.example/")))
        val js = client.shouldInterceptRequest(web, req("https://heic2any.local/heic2any.js"))!!
        assertEquals("application/javascript", js.mimeType)
        assertTrue(js.data.reader().readText().contains("heic2any"))
    }
}
