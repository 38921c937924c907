package com.rennono.nasagant.ui.push

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun PushMessageScreen(onBack: () -> Unit, onOpenQrDetail: (String, String) -> Unit) {
    Text("PushMessageScreen")
}
