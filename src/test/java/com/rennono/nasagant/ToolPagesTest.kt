/*
 * Robolectric UI tests for the TOTP, overtime and file-share pages, each opened through
 * MainActivity's "open_service" extra, plus a direct check of base32Decode and totp against fixed
 * vectors. Input goes through the type helper, and results are read from the Compose tree, toasts
 * and Prefs. Persistence is checked by closing the activity and opening the page again.
 */
package com.rennono.nasagant

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.ui.totp.base32Decode
import com.rennono.nasagant.ui.totp.totp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolPagesTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val key = base32Decode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")!!
    private fun open(id: Int) = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("open_service", id))
    /**
     * The field is cleared first, so text left from an earlier step or a default value is not
     * appended to.
     */
    private fun type(field: String, s: String) = rule.onNodeWithText(field).run { performTextClearance(); performTextInput(s) }

    @Test fun totp_matchesRfc6238() {
        assertEquals("12345678901234567890", String(key))
        assertEquals(listOf("287082", "081804", "353130"), listOf(59L, 1111111109L, 20000000000L).map { totp(key, it) })
    }

    @Test fun totpPage_refusesBadSecret_showsCode_keepsAccount() {
        val s = open(29)
        type("名称", "NAS")
        type("密钥（Base32）", "GEZ1")
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("请输入名称和有效的 Base32 密钥").assertExists()
        rule.onNodeWithText("删除").assertDoesNotExist()
        // Lowercase letters with a space in between are accepted and yield the same key that
        // "GEZ1" failed to give.
        type("密钥（Base32）", "gezdgnbvgy3tqojq gezdgnbvgy3tqojq")
        rule.onNodeWithText("添加").performClick()
        val t = System.currentTimeMillis() / 1000
        // Either the current or the previous 30-second step is accepted, because the step can roll
        // over between rendering and this check.
        rule.onNode(hasText(totp(key, t)) or hasText(totp(key, t - 30))).assertExists()
        s.close()
        open(29)
        rule.onNodeWithText("NAS").assertExists()
    }

    @Test fun otPage_totalsAddUp_refusesBadHours_deletes() {
        open(31)
        type("时长（小时）", "1.25")
        rule.onNodeWithText("添加").performClick()
        type("日期（yyyy-MM-dd）", "2020-01-05")
        type("时长（小时）", "2.5")
        rule.onNodeWithText("添加").performClick()
        // 25 is over the 24-hour limit and is rejected, so the totals stay at 1.25 + 2.5 = 3.75,
        // with only the undated 1.25 in this month.
        type("时长（小时）", "25")
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("请输入有效的日期和 0~24 的小时数").assertExists()
        rule.onNodeWithText("合计 3.75 小时，本月 1.25 小时").assertExists()
        // The current month's 1.25 entry is listed first, so deleting it leaves 2.5 in total and 0
        // this month.
        rule.onAllNodesWithText("删除")[0].performClick()
        rule.onNodeWithText("合计 2.5 小时，本月 0 小时").assertExists()
    }

    @Test fun fileShare_followsNasAddress_copies() {
        open(1).use { rule.onNodeWithText("尚未设置 NAS 地址，请先在设置中填写").assertExists() }
        // The address has no scheme. The page derives the SMB path and the http URL from it, and
        // the second copy button copies the smb form without the port.
        Prefs.set(ctx, "serverUrl", "nas.local:5000")
        open(1)
        rule.onNodeWithText("\\\\nas.local\\").assertExists()
        rule.onNodeWithText("http://nas.local:5000/").assertExists()
        rule.onAllNodesWithText("复制")[1].performClick()
        assertEquals("已复制：smb://nas.local/", ShadowToast.getTextOfLatestToast())
    }
}
