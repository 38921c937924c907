/*
 * Tests the Mine tab and portal features against PortalStub, whose base address is stored as
 * portalBase before each test. Helpers launch MainActivity with a service extra, open an entry on
 * the Mine tab, and poll the UI after waitForIdle. Others GET raw text from the stub and answer
 * activities started for a result as the camera or picker would. Results are checked in the UI, in
 * UniqueCode and PushRepo, in the stub's recorded feedback and profile, and in the files and
 * intents the app produced.
 */
package com.rennono.nasagant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.ui.main.MainActivity
import java.io.File
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MineAndPortalTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val base = PortalStub.start()

    @Before fun setUp() = Prefs.set(app, "portalBase", base)

    private fun launch(service: Int = -1) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("open_service", service))
    private fun openMine(entry: String? = null) = launch().also {
        rule.onNodeWithContentDescription("我的").performClick()
        if (entry != null) rule.onNodeWithText(entry).performScrollTo().performClick()
    }
    /**
     * waitForIdle inside the condition lets Compose recompose between polls, so state set by
     * background work becomes visible.
     */
    private fun waitUntil(cond: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); cond() }
    private fun waitText(t: String, sub: Boolean = true) = waitUntil { rule.onAllNodes(hasText(t, sub)).fetchSemanticsNodes().isNotEmpty() }
    private fun get(path: String) = App.okHttp.newCall(Request.Builder().url(base + path).build()).execute().body!!.string()

    /** The system app (camera / picker) answers the activity started for a result. */
    private fun answer(s: ActivityScenario<MainActivity>, data: Intent) = s.onActivity {
        val sa = shadowOf(it)
        // Takes the latest activity started for a result and delivers RESULT_OK with data to it.
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    @Test fun unreadSalonPostsShowAsBadge() {
        // Three posts by another user must show as an unread count. The exact match on 3 avoids
        // hitting other text that merely contains it.
        repeat(3) {
            App.okHttp.newCall(Request.Builder().url("$base/club/?user=someone")
                .post(FormBody.Builder().add("text", "帖子$it").build()).build()).execute().close()
        }
        launch().use { waitText("3", sub = false) }
    }

    /**
     * The first tap has only the account filled, so the empty-field check must block it.
     */
    @Test fun bindRefusesEmptyField_thenBindsThroughPortal() = openMine("账号绑定").use {
        rule.onNodeWithText("账号").performTextInput("alice")
        rule.onNodeWithText("绑定").performClick()
        rule.onNodeWithText("请输入账号和密码").assertExists()
        rule.onNodeWithText("密码").performTextInput("secret")
        rule.onNodeWithText("绑定").performClick()
        waitText("绑定成功")
        // A successful bind must leave both a bound unique code and a non-empty account uid.
        assertTrue(UniqueCode.isBound(app) && PushRepo.accountUid(app).isNotEmpty())
    }

    @Test fun feedbackRefusesEmpty_thenReachesPortal() = openMine("意见反馈").use {
        rule.onNodeWithText("提交").performClick()
        rule.onNodeWithText("请输入反馈内容").assertExists()
        rule.onNodeWithText("反馈内容").performTextInput("下载页很好用")
        rule.onNodeWithText("提交").performClick()
        waitText("反馈已提交")
        // The stub must have recorded the text together with the device's current code as the
        // user.
        assertTrue(PortalStub.feedback.any { it["text"] == "下载页很好用" && it["user"] == UniqueCode.currentCode(app) })
    }

    @Test fun rewardPaymentAnswersUnpaid() = openMine("打赏支持").use {
        rule.onNodeWithText("打赏 ¥6").performClick()
        waitText("支付未完成")
    }

    @Test fun publicIp_showsErrorWithRetry_thenAddressPortalSaw() {
        // An unreachable portal base gives the error with retry. Restoring the real base before
        // retrying must show the address the stub saw.
        Prefs.set(app, "portalBase", "http://127.0.0.1:1")
        launch(4).use {
            waitText("获取失败")
            Prefs.set(app, "portalBase", base)
            rule.onNodeWithText("重试").performClick()
            waitText("本机公网IP：127.0.0.1")
        }
    }

    @Test fun nicknameAndAvatar_showOnTab_afterRestart_andOnPortal() {
        val png = File(app.cacheDir, "pick.png")
        // A 300x200 PNG written to the cache dir is what the picker hands back.
        png.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        openMine("点击设置昵称").use { s ->
            rule.onNodeWithText("选择头像").performClick()
            answer(s, Intent().setData(Uri.fromFile(png)))
            rule.onNodeWithText("更换头像").assertExists()
            rule.onNodeWithText("昵称").performTextInput("小明")
            rule.onNodeWithText("保存").performClick()
            waitText("小明")
            rule.onNodeWithContentDescription("头像").assertExists()
        }
        openMine().use {
            waitText("小明")
            rule.onNodeWithContentDescription("头像").assertExists()
        }
        val onPortal = get("/profile?user=" + UniqueCode.currentCode(app))
        // The portal profile must carry the nickname and a non-empty avatar.
        assertTrue("小明" in onPortal && "\"avatar\":\"\"" !in onPortal)
    }

    @Test fun updateCheck_sameVersionIsNewest_newerIsDownloadedAndInstalled() = openMine().use {
        // Version code 1 is treated as matching the installed app, so the check answers with the
        // newest-version toast and downloads nothing.
        PortalStub.newest = Triple(1L, "1.0", ByteArray(0))
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        val apk = ByteArray(200_000) { it.toByte() }
        // FileProvider keeps each authority's roots in a static cache; every test has a new data dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // A higher version code with real apk bytes must produce a download into
        // cacheDir/update.apk and an install intent through the FileProvider.
        PortalStub.newest = Triple(2L, "1.1", apk)
        rule.onNodeWithText("检查更新").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("1.1") == true }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.rennono.nasagant.fileprovider/cache/update.apk", install.dataString)
        assertArrayEquals(apk, File(app.cacheDir, "update.apk").readBytes())
    }

    @Test fun scannedQrCode_reachesService13_andIsVerifiedByPortal() = openMine("扫一扫").use { s ->
        val code = get("/verify/new")
        val m = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200)
        val bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // The BitMatrix is indexed x then y; set bits become black pixels.
        for (x in 0 until 200) for (y in 0 until 200) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        answer(s, Intent().putExtra("data", bmp))
        waitText("验证成功")
        waitText("扫描内容：$code")
    }
}
