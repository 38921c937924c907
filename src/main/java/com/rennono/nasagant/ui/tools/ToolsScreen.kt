package com.rennono.nasagant.ui.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ToolsScreen(onBack: () -> Unit) {
    Text("ToolsScreen")
}
