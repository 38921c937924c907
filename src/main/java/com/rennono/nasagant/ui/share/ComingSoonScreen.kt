package com.rennono.nasagant.ui.share

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ComingSoonScreen(title: String, message: String, showBack: Boolean, onBack: () -> Unit) {
    Text("ComingSoonScreen")
}
