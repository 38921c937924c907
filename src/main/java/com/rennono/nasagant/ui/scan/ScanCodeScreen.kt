package com.rennono.nasagant.ui.scan

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ScanCodeScreen(onBack: () -> Unit, scanResultTrigger: String) {
    Text("ScanCodeScreen")
}
