/*
 * Holds the two simple main tabs and their shared title. The home grid lists the services that are
 * not hidden and opens each one by id. The mirror tab embeds the portal's stores page in
 * WebViewPage. TabTitle gives these tabs and MineTab the same bold heading.
 */
package com.rennono.nasagant.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.ui.web.WebViewPage

/** 首页：全部服务（去掉隐藏的），点一下交给 onOpenService。 */
@Composable
fun HomeTab(modifier: Modifier, onOpenService: (Int) -> Unit) {
    val ctx = LocalContext.current
    // The hidden set is read inside remember, so a change to it shows only after the tab re-enters
    // composition.
    val shown = remember { Services.hiddenIds(ctx).let { h -> Services.all.filter { it.id !in h } } }
    LazyVerticalGrid(GridCells.Fixed(3), modifier, contentPadding = PaddingValues(8.dp)) {
        // Spans all three grid columns, so the title sits above the cells.
        item(span = { GridItemSpan(maxLineSpan) }) { TabTitle("首页") }
        items(shown, key = { it.id }) { s ->
            Card(onClick = { onOpenService(s.id) }, Modifier.padding(6.dp).height(64.dp)) {
                Box(Modifier.fillMaxSize().padding(4.dp), Alignment.Center) { Text(s.label, textAlign = TextAlign.Center) }
            }
        }
    }
}

/** 镜像：门户的镜像页（内置网页）。 */
@Composable
fun StoresTab(modifier: Modifier) {
    Column(modifier) {
        TabTitle("镜像", Modifier.fillMaxWidth())
        // The page URL is the portal base plus /stores/, and weight(1f) gives the web page all the
        // height left under the title.
        WebViewPage("镜像", Prefs.portalBase(LocalContext.current) + "/stores/", onBack = null, modifier = Modifier.weight(1f), webHistoryBack = true)
    }
}

/**
 * The caller's modifier is applied before the padding, so any size or width it sets includes that
 * padding.
 */
@Composable
fun TabTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(horizontal = 16.dp, vertical = 12.dp), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
}
