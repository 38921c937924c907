package com.rennono.nasagant.shortcut

import android.content.Intent

object Shortcuts {
    fun targetFromIntent(intent: Intent?): String? = null
}
