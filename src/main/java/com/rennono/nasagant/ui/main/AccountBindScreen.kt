package com.rennono.nasagant.ui.main

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun AccountBindScreen(onBack: () -> Unit) {
    Text("AccountBindScreen")
}
