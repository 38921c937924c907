package com.rennono.nasagant.ui.reward

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RewardScreen(onBack: () -> Unit) {
    Text("RewardScreen")
}
