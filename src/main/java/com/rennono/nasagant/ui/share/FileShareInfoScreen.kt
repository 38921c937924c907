package com.rennono.nasagant.ui.share

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun FileShareInfoScreen(onBack: () -> Unit) {
    Text("FileShareInfoScreen")
}
