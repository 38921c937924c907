/*
 * Wraps content in Material 3, picking a light or dark color scheme from the system setting; both
 * schemes use one fixed blue as primary.
 */
package com.rennono.nasagant.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The primary color shared by both schemes; all other colors stay at the Material defaults.
 */
private val Blue = Color(0xFF1E88E5)

@Composable
fun NasagantTheme(content: @Composable () -> Unit) {
    val colors = if (isSystemInDarkTheme()) darkColorScheme(primary = Blue) else lightColorScheme(primary = Blue)
    MaterialTheme(colorScheme = colors, content = content)
}
