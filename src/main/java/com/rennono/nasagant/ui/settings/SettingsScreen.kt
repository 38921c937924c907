package com.rennono.nasagant.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SettingsScreen(onBack: () -> Unit, onWebViewRequested: (String, String) -> Unit, onNavigateToDeviceManage: () -> Unit) {
    Text("SettingsScreen")
}
