package com.rennono.nasagant.ui.totp

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun TotpScreen(onBack: () -> Unit) {
    Text("TotpScreen")
}
