package com.rennono.nasagant.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun OtStatsScreen(onBack: () -> Unit) {
    Text("OtStatsScreen")
}
