package com.rennono.nasagant.ui.games

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun MiniGamesScreen(onBack: () -> Unit, onOpenSpider: () -> Unit, onOpenSnake: () -> Unit) {
    Text("MiniGamesScreen")
}
