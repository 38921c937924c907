package com.rennono.nasagant.net

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

object ClubUnread {
    var count by mutableIntStateOf(0)
    fun start(ctx: Context) {}
}
