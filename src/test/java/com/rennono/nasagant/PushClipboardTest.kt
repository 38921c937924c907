/*
 * Robolectric tests that open MainActivity on a chosen service through the "open_service" extra,
 * drive its Compose UI with an empty compose rule, and check the results in Prefs, CjStore, shadow
 * notifications, alarms and jobs, and the in-process PortalStub. setUp points the app's
 * "portalBase" at the stub and sets a fresh "accountUid" before each test. The portal helper lets
 * a test act as another device or sender on the stub. Test steps often come in a required order,
 * such as polling before sending, or removing the alarms before rescheduling.
 */
package com.rennono.nasagant

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.*
import com.rennono.nasagant.push.*
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.ui.push.DeviceManageScreen
import com.rennono.nasagant.ui.push.fmtTime
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import org.junit.Assert.*
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class PushClipboardTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val am get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    /**
     * PortalStub.start returns the running server's URL if one exists, so every test shares one
     * stub and its in-memory devices and messages.
     */
    private val base = PortalStub.start()
    /**
     * A uid unique to each instance keeps devices and messages that other tests registered on the
     * shared stub out of this test's account.
     */
    private val uid = "u" + System.nanoTime()

    /**
     * Each value is URL-encoded so that text such as 客厅电视 reaches the stub intact, and the reply
     * body comes back as text.
     */
    private fun portal(path: String, vararg kv: Pair<String, String>) =
        URL(base + path + "?" + kv.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }).readText()
    private fun open(service: Int) = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("open_service", service))
    /**
     * Unlike assertExists this returns false instead of failing, so it can serve as a waitUntil
     * condition.
     */
    private fun has(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The user copies text elsewhere and comes back to the app. */
    private fun ActivityScenario<MainActivity>.copyAndReturn(text: String) {
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))
        // Stepping back to STARTED and then to RESUMED replays a resume, and the assertions after
        // copyAndReturn depend on the app reacting to it.
        moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }

    @Before fun setUp() { Prefs.set(ctx, "portalBase", base); Prefs.set(ctx, "accountUid", uid) }

    @Test fun sharedEntry_isStored_andListedOnMessages() {
        val e = CjEntry("共享的电影", "http://nas.local/movie.mp4", 1_700_000_000_000)
        open(-1).copyAndReturn(CjCode.encodeCjEntry(e))
        assertTrue(has("共享的电影"))
        // The entry must come back equal after storage, and single() also proves it was stored
        // only once.
        assertEquals(e, CjStore.entries.single())
        assertTrue(CjCode.encodeCjEntry(e) in Prefs.get(ctx, "cjStore", ""))
    }

    @Test fun downloadLink_confirmHandsItTo19_cancelIsRemembered_plainTextIgnored() {
        Prefs.set(ctx, "serverUrl", "http://127.0.0.1:9")
        val s = open(-1)
        s.copyAndReturn("快下载 magnet:?xt=urn:btih:abc123 吧")
        rule.onNodeWithText("下载确认").assertExists()
        rule.onNodeWithText("确定").performClick()
        // 确定 sets the link; only the service-19 page takes it (into its inject script).
        rule.waitUntil(10_000) { PendingNasDownload.link == null }
        // The whole clipboard text is recorded as handled, not just the magnet link inside it.
        assertEquals("快下载 magnet:?xt=urn:btih:abc123 吧", Prefs.get(ctx, "clipHandledText", ""))
        s.copyAndReturn("https://example.com/a.zip")
        rule.onNodeWithText("取消").performClick()
        // After recreate, no pending link may reappear, which shows that the cancel was remembered
        // and not only dismissed.
        s.recreate()
        rule.waitForIdle()
        assertNull(CjClipboard.pendingDownloadLink)
        // Text without a download link must neither prompt nor be taken as a share code.
        s.copyAndReturn("今天天气不错")
        assertNull(CjClipboard.pendingDownloadLink)
        assertTrue(CjStore.entries.isEmpty())
    }

    @Test fun codeRules() {
        val e = CjEntry("标题", "http://a/b", 5)
        assertEquals(e, CjCode.decodeCjEntry(CjCode.encodeCjEntry(e)))
        // A string with the share-code prefix but an undecodable body yields null instead of
        // throwing.
        assertNull(CjCode.decodeCjEntry("NASCJ:@@"))
        // The match ends at the full-width comma, and in the next assertion a bare www without a
        // scheme counts as no link.
        assertEquals("ed2k://|file|a.iso|1|h|/", CjCode.matchDownloadLink("链接ed2k://|file|a.iso|1|h|/，收好"))
        assertEquals("", CjCode.matchDownloadLink("没有链接 www"))
        val js = CjCode.buildDownloadInjectScript("magnet:?xt=a\"b")
        // The double quote inside the link must appear backslash-escaped within the script's
        // quoted string.
        assertTrue("i.value=\"magnet:?xt=a\\\"b\"" in js && "getElementById('dl')" in js && "submit" in js)
    }

    @Test fun portalMessage_isPolled_listed_andNotified() {
        // The stub accepts /push/send only to the sender's uid or to a device already registered
        // to it by a poll, so this poll has to run before the send.
        PushPoller.pollOnce(ctx)
        portal("/push/send", "uid" to uid, "to" to UniqueCode.ensureCode(ctx), "title" to "片子好了", "url" to "http://nas/v.mp4")
        PushPoller.start(ctx)
        val end = System.currentTimeMillis() + 5000
        // The poller runs off the test thread, so this polls the shadow for up to five seconds.
        while (nm.allNotifications.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        val n = nm.allNotifications.single()
        assertEquals("片子好了", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(24, shadowOf(n.contentIntent).savedIntent.getIntExtra("open_service", -1))
        assertEquals("http://nas/v.mp4", CjStore.entries.first().url)
        // Calling both schedulers twice must still leave exactly one alarm and one pending job.
        repeat(2) { MessageAlarmReceiver.scheduleNext(ctx); PollWorker.ensure(ctx) }
        assertEquals(1, am.scheduledAlarms.size)
        assertEquals(1, ctx.getSystemService(JobScheduler::class.java)!!.allPendingJobs.size)
    }

    @Test fun reminder_setsAlarm_isResetAfterRestart_andFires() {
        open(18)
        // The reminder is two hours ahead. Parsing the same minute-precision text back gives the
        // exact trigger time that the alarm must carry.
        val time = fmtTime(System.currentTimeMillis() + 7_200_000)
        rule.onNodeWithText("提醒内容").performTextInput("交电费")
        rule.onNodeWithText("提醒时间 yyyy-MM-dd HH:mm").performTextReplacement(time)
        rule.onNodeWithText("添加提醒").performClick()
        assertTrue(has("交电费"))
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time)!!.time
        fun alarm() = am.scheduledAlarms.singleOrNull { it.triggerAtTime == at }
        assertNotNull(alarm())
        // After the reset, alarm() finds something only if rescheduleFromSnapshot restores the
        // alarm at the same time.
        ShadowAlarmManager.reset() // a restart loses alarms
        ReminderScheduler.rescheduleFromSnapshot(ctx)
        am.fireAlarm(alarm()!!)
        // Idling the main looper lets the fired alarm's receiver post its notification.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(nm.allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "交电费" })
        assertTrue(ReminderScheduler.plans(ctx).isEmpty())
    }

    @Test fun reminder_refusesEmptyOrPast_deleteCancelsAlarm() {
        val later = System.currentTimeMillis() + 60_000
        // add returns non-null for blank text and for a past time. Since plans later holds exactly
        // one entry, neither of these created a plan.
        assertNotNull(ReminderScheduler.add(ctx, " ", later))
        assertNotNull(ReminderScheduler.add(ctx, "x", System.currentTimeMillis() - 1))
        ReminderScheduler.add(ctx, "y", later)
        ReminderScheduler.remove(ctx, ReminderScheduler.plans(ctx).single().id)
        assertTrue(ReminderScheduler.plans(ctx).isEmpty() && am.scheduledAlarms.isEmpty())
    }

    @Test fun removingDevice_removesItOnPortal_andTellsIt() {
        // A poll carrying the uid registers tv1 under this account with its name.
        portal("/push/poll", "code" to "tv1", "uid" to uid, "name" to "客厅电视")
        open(-1).onActivity { it.setContent { DeviceManageScreen {} } }
        rule.waitUntil(5000) { has("客厅电视  tv1") }
        rule.onAllNodesWithText("移除")[0].performClick() // tv1 is listed first
        // Removal is asynchronous, so the test waits until the stub's device list no longer has
        // tv1.
        rule.waitUntil(5000) { "tv1" !in portal("/push/devices", "uid" to uid) }
        // The device's next poll is told once that it was removed.
        assertTrue("\"removed\":true" in portal("/push/poll", "code" to "tv1", "uid" to uid))
    }

    @Test fun tvPush_sendsLinkToChosenDevice() {
        portal("/push/poll", "code" to "tv1", "uid" to uid, "name" to "客厅电视")
        open(33)
        rule.onNodeWithText("链接").performTextInput("http://nas/a.mkv")
        rule.waitUntil(5000) { has("客厅电视  tv1") }
        rule.onNodeWithText("客厅电视  tv1").performClick()
        rule.onNodeWithText("推送").performClick()
        // The main looper is idled on each check so that the toast can be posted.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "已推送" }
        assertTrue("a.mkv" in portal("/push/poll", "code" to "tv1", "uid" to uid))
    }
}
