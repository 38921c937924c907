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
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.main.MainActivity
import java.io.File
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
class MineTabTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val base = PortalStub.start()

    @Before fun portal() = Prefs.set(app, "portalBase", base)

    private fun openMine() = ActivityScenario.launch(MainActivity::class.java).also {
        rule.onNodeWithContentDescription("我的").performClick()
    }

    private fun waitUntil(cond: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); cond() }
    private fun shown(t: String) = rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The system app (camera / picker) answers the activity that was started for a result. */
    private fun answer(s: ActivityScenario<MainActivity>, data: Intent) = s.onActivity {
        val sa = shadowOf(it)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
    }

    @Test fun nicknameAndAvatar_showOnTab_andAfterRestart() {
        val png = File(app.cacheDir, "pick.png")
        png.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        openMine().use { s ->
            rule.onNodeWithText("点击设置昵称").performClick()
            rule.onNodeWithText("选择头像").performClick()
            answer(s, Intent().setData(Uri.fromFile(png)))
            rule.onNodeWithText("更换头像").assertExists()
            rule.onNodeWithText("昵称").performTextInput("小明")
            rule.onNodeWithText("保存").performClick()
            waitUntil { shown("小明") }
            rule.onNodeWithContentDescription("头像").assertExists()
        }
        openMine().use {
            waitUntil { shown("小明") }
            rule.onNodeWithContentDescription("头像").assertExists()
        }
        // synced to the portal under this install's code
        val body = App.okHttp.newCall(Request.Builder().url("$base/profile?user=" + Prefs.get(app, "uniqueCode", "")).build()).execute().body!!.string()
        assert("小明" in body && "\"avatar\":\"\"" !in body)
    }

    @Test fun updateCheck_sameVersionIsNewest_newerIsDownloadedAndInstalled(): Unit = openMine().use {
        PortalStub.newest = Triple(1L, "1.0", ByteArray(0))
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        val apk = ByteArray(200_000) { it.toByte() }
        PortalStub.newest = Triple(2L, "1.1", apk)
        rule.onNodeWithText("检查更新").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("1.1") == true }
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test fun scannedQrCode_reachesService13_andIsVerifiedByPortal(): Unit = openMine().use { s ->
        val code = App.okHttp.newCall(Request.Builder().url("$base/verify/new").build()).execute().body!!.string()
        val m = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200)
        val bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        for (x in 0 until 200) for (y in 0 until 200) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        rule.onNodeWithText("扫一扫").performClick()
        answer(s, Intent().putExtra("data", bmp))
        waitUntil { shown("验证成功") }
        rule.onNodeWithText("扫描内容：$code").assertExists()
    }
}
