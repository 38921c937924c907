package com.rennono.nasagant.ui.offline

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun OfflineCacheScreen(onBack: () -> Unit) {
    Text("OfflineCacheScreen")
}
