package com.rennono.nasagant.ui.tvpush

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun TvPushScreen(onBack: () -> Unit) {
    Text("TvPushScreen")
}
