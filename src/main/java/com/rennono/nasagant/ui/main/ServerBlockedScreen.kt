package com.rennono.nasagant.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ServerBlockedScreen(onBack: () -> Unit, onLaunchScan: () -> Unit, onEnterUrl: (String, String) -> Unit, onCheck: () -> Unit) {
    Text("ServerBlockedScreen")
}
