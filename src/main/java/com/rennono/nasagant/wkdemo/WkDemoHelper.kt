package com.rennono.nasagant.wkdemo

import android.content.Context
import androidx.compose.runtime.Composable

object WkDemoHelper {
    val NEED_SERVER_IDS = setOf(2, 5, 7, 19, 20, 21, 22, 30)
    fun isRiskWarnOff(ctx: Context): Boolean = false
    fun startConsentedAsync(ctx: Context, done: (Boolean) -> Unit) { done(false) }
    fun syncRunningDemoHost(ctx: Context) {}
}

@Composable
fun WkDemoEntryStartDialog(onStart: () -> Unit, onCancel: () -> Unit) {}

@Composable
fun WkDemoLaunchConsent(delayMs: Long) {}
