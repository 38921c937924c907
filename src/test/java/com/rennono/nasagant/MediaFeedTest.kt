/*
 * Each test starts the demo server, points serverUrl at it, sets account u1 and writes fake mp4
 * files under its media folder before opening service 30. tearDown stops the server. Results are
 * checked on the NAS side: renamed or deleted files in the media folder, and favorites or comments
 * in mediauser/u1.json. The last test calls the media endpoints directly through App.okHttp.
 */
package com.rennono.nasagant

import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.wkdemo.WkDemoServer
import java.io.File
import java.time.Duration
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** 视频流（服务 30）对着本地 demo 服务器（NAS）：列出、播放、收藏、评论、重命名、删除。 */
@RunWith(RobolectricTestRunner::class)
class MediaFeedTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private lateinit var dir: File

    @Before fun setUp() {
        WkDemoServer.start(app)
        Prefs.set(app, "serverUrl", WkDemoServer.baseUrl())
        Prefs.set(app, "accountUid", "u1")
        dir = File(WkDemoServer.rootDir(app), "media")
        File(dir, "猫").mkdirs()
        // Byte i holds i.toByte(), so any range can be checked exactly. The 3000-byte length is
        // the total expected in Content-Range.
        File(dir, "猫/a.mp4").writeBytes(ByteArray(3000) { it.toByte() })
        File(dir, "猫/b.mp4").writeBytes(ByteArray(1000))
    }

    /**
     * Stopping clears isRunning; otherwise the next test's start would return early and keep the
     * old server with its old root folder.
     */
    @After fun tearDown() = WkDemoServer.stop()

    private fun open() = ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("open_service", 30))
    // 播放器的线程按 Robolectric 的钟走，等待时推着钟走
    private fun waitText(t: String) = rule.waitUntil(10_000) { ShadowSystemClock.advanceBy(Duration.ofMillis(50)); rule.onAllNodesWithText(t, substring = t.length > 1).fetchSemanticsNodes().isNotEmpty() }
    /**
     * A missing user file reads as an empty object, so the opt lookups in the waits just return
     * null.
     */
    private fun userJson() = File(WkDemoServer.rootDir(app), "mediauser/u1.json").let { JSONObject(if (it.isFile) it.readText() else "{}") }

    @Test fun listsBothVideosAndPlaysTheFirst() {
        open()
        // 假视频交给播放器后，它从 NAS 读到字节、解不开，报出的正是第一个视频
        waitText("无法播放「a」")
        rule.onNodeWithText("a").assertIsDisplayed()
        // Scrolling the list to index 1 makes the second video current, which the player then
        // fails on.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(1)
        waitText("无法播放「b」")
        rule.onNodeWithText("b").assertIsDisplayed()
    }

    @Test fun favoriteComesBackFromNasAfterRestart() {
        open().use {
            waitText("a")
            rule.onAllNodesWithContentDescription("收藏")[0].performClick()
            // Favorites are stored by path relative to the media folder.
            rule.waitUntil(10_000) { userJson().optJSONArray("favorites")?.optString(0) == "猫/a.mp4" }
        }
        // The first scenario is closed, so this fresh launch must read the favorite back from the
        // NAS.
        open()
        waitText("a")
        rule.onNodeWithText("收藏").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("MB", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("a").assertIsDisplayed()
    }

    @Test fun renameAndDeleteChangeTheNasFolder() {
        open()
        waitText("a")
        rule.onAllNodesWithContentDescription("编辑")[0].performClick()
        // A name of a single space must be refused with an error, leaving the dialog open for a
        // second attempt.
        rule.onNode(hasSetTextAction()).performTextReplacement(" ")
        rule.onNodeWithText("确定").performClick()
        waitText("名称不能为空")
        rule.onNode(hasSetTextAction()).performTextReplacement("c")
        rule.onNodeWithText("确定").performClick()
        // The rename keeps the extension: typing c yields c.mp4 in the same folder, and a.mp4 must
        // be gone.
        rule.waitUntil(10_000) { File(dir, "猫/c.mp4").isFile && !File(dir, "猫/a.mp4").exists() }
        waitText("无法播放「c」")
        rule.onAllNodesWithContentDescription("编辑")[0].performClick()
        rule.onNodeWithText("删除").performClick()
        // The confirmation must warn that the source file on the NAS is deleted too.
        rule.onNodeWithText("将删除「c」及NAS上的源文件", substring = true).assertExists()
        rule.onNodeWithText("确认删除").performClick()
        rule.waitUntil(10_000) { !File(dir, "猫/c.mp4").exists() }
        waitText("无法播放「b」")
        // Only b.mp4 remains, so the delete removed just the chosen file.
        assertEquals(listOf("b.mp4"), File(dir, "猫").list()!!.toList())
    }

    @Test fun commentJumpsToItsVideo() {
        File(dir, "狗").mkdirs()
        File(dir, "狗/d.mp4").writeBytes(ByteArray(10))
        open()
        waitText("d")
        // The comment button's label carries the count: 0 here, and 1 after posting.
        rule.onNodeWithText("评论0").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("好看")
        rule.onNodeWithContentDescription("发送").performClick()
        // Comments are keyed by the video's relative path. Only the end of the stored string, the
        // self marker and the text, is checked.
        rule.waitUntil(10_000) { userJson().optJSONObject("comments")?.optJSONArray("狗/d.mp4")?.optString(0)?.endsWith("我：好看") == true }
        // Switching to the other folder and then tapping the comment in the comments list must
        // jump back to d.
        rule.onNodeWithText("猫").performClick()
        waitText("a")
        rule.onNodeWithText("评论").performClick()
        rule.onNodeWithText("我：好看", substring = true).performClick()
        waitText("d")
        rule.onNodeWithText("d").assertIsDisplayed()
        rule.onNodeWithText("评论1").assertIsDisplayed()
    }

    @Test fun nasServesRangesAndRefusesBadPathsAndNames() {
        val base = WkDemoServer.baseUrl() + "/media/"
        fun call(path: String, range: String? = null, post: Boolean = false) = App.okHttp.newCall(Request.Builder().url(base + path)
            .apply { if (range != null) header("Range", range); if (post) post("".toRequestBody()) }.build()).execute()
        // Bytes 10 to 19 of a.mp4 hold the values 10 to 19, so the body must match them exactly
        // and the header must report the 3000-byte total.
        call("file?path=%E7%8C%AB/a.mp4", "bytes=10-19").use {
            assertEquals(206, it.code)
            assertEquals("bytes 10-19/3000", it.header("Content-Range"))
            assertTrue(it.body!!.bytes().contentEquals(ByteArray(10) { i -> (10 + i).toByte() }))
        }
        // Paths that climb out of the served folders get 400, for file paths and user keys alike.
        assertEquals(400, call("file?path=../../shared_prefs/prefs.xml").use { it.code })
        assertEquals(400, call("user?key=../x").use { it.code })
        // Renaming onto an existing name is a conflict, and the source file must stay in place.
        assertEquals(409, call("rename?path=%E7%8C%AB/a.mp4&name=b.mp4", post = true).use { it.code })
        assertTrue(File(dir, "猫/a.mp4").isFile)
    }
}
