/*
 * Shows a placeholder page with a fixed heading and the given message, centred in the space below
 * an optional title bar.
 */
package com.rennono.nasagant.ui.share

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.ui.web.TitleBar

/** 还没有页面的服务：标题栏（showBack 时带返回）+ 提示。 */
@Composable
fun ComingSoonScreen(title: String, message: String, showBack: Boolean, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        // When showBack is false there is no title bar, so neither a back button nor the title
        // appears.
        if (showBack) TitleBar(title, onBack)
        // The inner column fills the rest of the page and centres the heading and message both
        // vertically and horizontally.
        Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("敬请期待", style = MaterialTheme.typography.headlineSmall)
            Text(message, Modifier.padding(top = 8.dp))
        }
    }
}
