package com.rennono.nasagant

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.PendingNasDownload
import com.rennono.nasagant.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class HomeNavTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<App>()

    private fun launch(i: Intent = Intent(app, MainActivity::class.java)) =
        ActivityScenario.launch<MainActivity>(i).also { rule.waitForIdle() }

    @Test fun tapOnHomeServiceOpensItsPage_hiddenOnesLeftOut() {
        Prefs.set(app, "hiddenIds", "[10; 99, 10]")
        launch().use {
            // the stored list is unified and loses the id that is no service
            assertEquals("10", Prefs.get(app, "hiddenIds", ""))
            rule.onAllNodesWithText("设备信息").assertCountEquals(0)
            rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("时钟"))
            rule.onNodeWithText("时钟").performClick()
            rule.waitForIdle()
            rule.onNodeWithText("时钟").assertIsDisplayed()
            rule.onAllNodesWithText("工具箱").assertCountEquals(0)
            rule.onNodeWithContentDescription("返回").performClick()
            rule.onNodeWithText("首页").assertIsDisplayed()
        }
    }

    @Test fun openServiceExtra_totpLeavesHome_unknownIdComingSoon() {
        launch(Intent(app, MainActivity::class.java).putExtra("open_service", 29)).use {
            rule.onAllNodesWithContentDescription("首页").assertCountEquals(0)
            rule.onAllNodesWithText("敬请期待").assertCountEquals(0)
        }
        launch(Intent(app, MainActivity::class.java).putExtra("open_service", 77)).use {
            rule.onNodeWithText("敬请期待").assertIsDisplayed()
        }
    }

    /** The launcher's intent, as res/xml/shortcuts.xml declares it. */
    private fun shortcutIntent(id: String): Intent {
        val p = app.resources.getXml(R.xml.shortcuts)
        var cur: String? = null
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            if (p.eventType != XmlPullParser.START_TAG) continue
            if (p.name == "shortcut") cur = p.getAttributeValue("http://schemas.android.com/apk/res/android", "shortcutId")
            if (p.name == "intent" && cur == id) return Intent.parseIntent(app.resources, p, p)
        }
        error(id)
    }

    @Test fun downloadShortcutOpensService19() {
        // service 19 (and only it) takes the pending link once the NAS address is set
        Prefs.set(app, "serverUrl", "http://127.0.0.1:9")
        PendingNasDownload.link = "http://127.0.0.1:9/a.iso"
        launch(shortcutIntent("download")).use {
            rule.waitUntil(5000) { PendingNasDownload.link == null }
        }
    }
}
