package com.rennono.nasagant.ui.games

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun SpiderSolitaireScreen(onBack: () -> Unit) {
    Text("SpiderSolitaireScreen")
}
