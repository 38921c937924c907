package com.rennono.nasagant.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.CjClipboard
import com.rennono.nasagant.net.CjCode
import com.rennono.nasagant.net.CjStore
import com.rennono.nasagant.net.readClipboardText
import com.rennono.nasagant.push.MessageAlarmReceiver
import com.rennono.nasagant.push.Notifications
import com.rennono.nasagant.push.PollWorker
import com.rennono.nasagant.push.ReminderScheduler
import com.rennono.nasagant.shortcut.Shortcuts
import com.rennono.nasagant.ui.theme.NasagantTheme
import com.rennono.nasagant.wkdemo.WkDemoHelper

class MainActivity : ComponentActivity() {

    /**
     * -1 means no service to open; onNewIntent only overwrites it with indices of 0 or more.
     */
    private val openServiceState = mutableIntStateOf(-1)
    /** 长按图标预设的发送目标，一次性 */
    private val shortcutTargetState = mutableStateOf<String?>(null)
    private val salonTabRequest = mutableIntStateOf(-1)
    /**
     * Last clipboard text examined, so the same content is processed once per activity instance
     * across resumes.
     */
    private var lastHandledClip: String? = null
    /** 窗口失焦时不读剪贴板，回到前台后再检测 */
    private var pendingClipCheck = false
    /** 长按图标启动后跳过剪切板检测一次 */
    private var skipNextClipCheck = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CjStore.init(this)
        Prefs.migrateUnifiedServiceIds(this)
        Prefs.migrateHiddenIds(this)
        Notifications.ensureChannels(this)
        requestNotificationPermissionIfNeeded()
        MessageAlarmReceiver.scheduleNext(this)
        PollWorker.ensure(this)
        ReminderScheduler.rescheduleFromSnapshot(this)
        openServiceState.intValue = intent?.getIntExtra("open_service", -1) ?: -1
        val shortcutTarget = Shortcuts.targetFromIntent(intent)
        if (shortcutTarget != null) {
            shortcutTargetState.value = shortcutTarget
            // The launch itself reaches onResume, so the first clipboard check after a shortcut is
            // skipped.
            skipNextClipCheck = true
        }

        setContent {
            NasagantTheme {
                AppNav(
                    openServiceState = openServiceState,
                    shortcutTargetState = shortcutTargetState,
                    salonTabRequest = salonTabRequest,
                )
            }
        }
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant it at
        // install.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                100
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val idx = intent.getIntExtra("open_service", -1)
        if (idx >= 0) openServiceState.intValue = idx
        val shortcutTarget = Shortcuts.targetFromIntent(intent)
        if (shortcutTarget != null) {
            shortcutTargetState.value = shortcutTarget
            skipNextClipCheck = true
        }
    }

    override fun onResume() {
        super.onResume()
        WkDemoHelper.syncRunningDemoHost(this)
        // Android 10 and later deny clipboard reads to apps without input focus, so the check
        // waits for focus.
        if (hasWindowFocus()) {
            checkClipboardOnForeground()
        } else {
            pendingClipCheck = true
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && pendingClipCheck) {
            pendingClipCheck = false
            checkClipboardOnForeground()
        }
    }

    private fun checkClipboardOnForeground() {
        if (skipNextClipCheck) {
            skipNextClipCheck = false
            return
        }
        val text = readClipboardText(this) ?: return
        if (text.isBlank() || text == lastHandledClip) return
        // Recorded before parsing, so text that matches nothing is not parsed again on the next
        // resume.
        lastHandledClip = text
        // Text stored under clipHandledText is skipped even after a restart, when lastHandledClip
        // starts empty.
        if (text == Prefs.get(this, "clipHandledText", "")) return
        val cj = CjCode.decodeCjEntry(text)
        // A decoded entry wins; the download link is tried only for text that is not an entry.
        if (cj != null) {
            CjStore.add(cj)
            CjClipboard.pendingOpenMessages = true
            return
        }
        val dlLink = CjCode.matchDownloadLink(text)
        if (dlLink.isNotEmpty()) {
            CjClipboard.pendingDownloadLink = dlLink
            CjClipboard.pendingDownloadRaw = text
        }
    }
}
