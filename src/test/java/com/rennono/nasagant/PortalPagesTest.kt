package com.rennono.nasagant

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.PushRepo
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.ui.main.MainActivity
import okhttp3.FormBody
import okhttp3.Request
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class PortalPagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val base = PortalStub.start()

    @Before fun portal() = Prefs.set(app, "portalBase", base)

    private fun launch(service: Int = -1) =
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java).putExtra("open_service", service))

    private fun waitText(t: String, substring: Boolean = true) = rule.waitUntil(5000) {
        rule.onAllNodes(hasText(t, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun mineEntry(entry: String) {
        rule.onNodeWithContentDescription("我的").performClick()
        rule.onNodeWithText(entry).performScrollTo().performClick()
    }

    @Test fun unreadSalonPostsShowAsBadge() {
        repeat(3) {
            App.okHttp.newCall(Request.Builder().url("$base/club/?user=someone")
                .post(FormBody.Builder().add("text", "帖子$it").build()).build()).execute().close()
        }
        launch().use { waitText("3", substring = false) }
    }

    @Test fun bindRefusesEmptyFields_thenBindsThroughPortal() = launch().use {
        assertFalse(UniqueCode.isBound(app))
        mineEntry("账号绑定")
        rule.onNodeWithText("账号").performTextInput("alice")
        rule.onNodeWithText("绑定").performClick()
        rule.onNodeWithText("请输入账号和密码").assertExists()
        rule.onNodeWithText("密码").performTextInput("secret")
        rule.onNodeWithText("绑定").performClick()
        waitText("绑定成功")
        assertTrue(UniqueCode.isBound(app) && PushRepo.accountUid(app).isNotEmpty())
    }

    @Test fun feedbackRefusesEmpty_thenReachesPortal() = launch().use {
        mineEntry("意见反馈")
        rule.onNodeWithText("提交").performClick()
        rule.onNodeWithText("请输入反馈内容").assertExists()
        rule.onNodeWithText("反馈内容").performTextInput("下载页很好用")
        rule.onNodeWithText("提交").performClick()
        waitText("反馈已提交")
        assertTrue(PortalStub.feedback.any { it["text"] == "下载页很好用" && it["user"] == UniqueCode.currentCode(app) })
    }

    @Test fun rewardPaymentAnswersUnpaid() = launch().use {
        mineEntry("打赏支持")
        rule.onNodeWithText("打赏 ¥6").performClick()
        waitText("支付未完成")
    }

    @Test fun publicIp_showsErrorWithRetry_thenAddressPortalSaw() {
        Prefs.set(app, "portalBase", "http://127.0.0.1:1")
        launch(4).use {
            waitText("获取失败")
            Prefs.set(app, "portalBase", base)
            rule.onNodeWithText("重试").performClick()
            waitText("本机公网IP：127.0.0.1")
        }
    }
}
