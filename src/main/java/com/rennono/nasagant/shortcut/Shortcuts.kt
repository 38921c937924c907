package com.rennono.nasagant.shortcut

import android.content.Intent

/** 长按图标的快捷方式（res/xml/shortcuts.xml）：目标放在 extra "shortcut"（club/scan/totp/media/download）。 */
object Shortcuts {
    fun targetFromIntent(intent: Intent?): String? = intent?.getStringExtra("shortcut")
}
