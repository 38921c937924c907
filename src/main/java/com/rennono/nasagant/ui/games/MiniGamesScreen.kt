package com.rennono.nasagant.ui.games

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.rennono.nasagant.ui.web.TitleBar

/** 小游戏入口：贪吃蛇、蜘蛛纸牌。 */
@Composable
fun MiniGamesScreen(onBack: () -> Unit, onOpenSpider: () -> Unit, onOpenSnake: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        TitleBar("小游戏", onBack)
        ListItem({ Text("贪吃蛇") }, Modifier.clickable(onClick = onOpenSnake), supportingContent = { Text("滑动或按方向键转向，吃到食物变长") })
        HorizontalDivider()
        ListItem({ Text("蜘蛛纸牌") }, Modifier.clickable(onClick = onOpenSpider), supportingContent = { Text("单色，凑齐 K 到 A 收走，八组全收即胜") })
    }
}

