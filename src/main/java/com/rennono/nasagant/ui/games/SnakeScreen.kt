package com.rennono.nasagant.ui.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.ui.web.TitleBar
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import kotlinx.coroutines.delay

/** 贪吃蛇规则：w×h 格子，body[0] 是蛇头，step() 走一格。 */
class SnakeGame(val w: Int = 16, val h: Int = 16, private val rnd: Random = Random.Default) {
    val body = ArrayDeque(listOf(w / 2 to h / 2, w / 2 - 1 to h / 2, w / 2 - 2 to h / 2))
    /** 上一步走的方向；turn() 只改下一步的方向。 */
    private var dir = 1 to 0
    private var next = dir
    /** 食物所在格；格子被蛇占满时为 null。 */
    var food = placeFood()
    var score = 0; private set
    var over = false; private set

    /** 转向；与上一步相反（掉头撞进自己）的方向不理会。 */
    fun turn(dx: Int, dy: Int) {
        if (dx != -dir.first || dy != -dir.second) next = dx to dy
    }

    fun step() {
        if (over) return
        dir = next
        val head = body.first().let { it.first + dir.first to it.second + dir.second }
        val eat = head == food
        // 不吃食物时尾巴同一步让出格子，蛇头可以跟进去
        if (head.first !in 0 until w || head.second !in 0 until h || head in (if (eat) body else body.dropLast(1))) {
            over = true
            return
        }
        body.addFirst(head)
        if (eat) { score++; food = placeFood() } else body.removeLast()
    }

    private fun placeFood() = List(w * h) { it % w to it / w }.filter { it !in body }.randomOrNull(rnd)
}

@Composable
fun SnakeScreen(onBack: () -> Unit) {
    var game by remember { mutableStateOf(SnakeGame()) }
    var tick by remember { mutableIntStateOf(0) }
    LaunchedEffect(game) {
        while (!game.over) { delay(200); game.step(); tick++ }
    }
    Column(
        Modifier.fillMaxSize().pointerInput(Unit) {
            // 一次滑动按横竖位移较大的一方转向
            var acc = Offset.Zero
            detectDragGestures(onDragStart = { acc = Offset.Zero }, onDragEnd = {
                if (abs(acc.x) > abs(acc.y)) game.turn(sign(acc.x).toInt(), 0) else game.turn(0, sign(acc.y).toInt())
            }) { _, d -> acc += d }
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TitleBar("贪吃蛇", onBack)
        // 规则类不是快照状态：每走一步换 key，重画分数和棋盘
        key(tick) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("得分：${game.score}" + if (game.over) "  游戏结束" else "")
                if (game.over) TextButton({ game = SnakeGame() }) { Text("重新开始") }
            }
            Canvas(Modifier.padding(8.dp).fillMaxWidth().aspectRatio(1f).background(Color(0xFFE8F5E9))) {
                val cell = size.width / game.w
                fun box(p: Pair<Int, Int>, c: Color) = drawRect(c, Offset(p.first * cell, p.second * cell), Size(cell - 1, cell - 1))
                game.food?.let { box(it, Color.Red) }
                game.body.forEachIndexed { i, p -> box(p, if (i == 0) Color(0xFF1B5E20) else Color(0xFF43A047)) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((t, d) in listOf("左" to (-1 to 0), "上" to (0 to -1), "下" to (0 to 1), "右" to (1 to 0))) {
                Button({ game.turn(d.first, d.second) }) { Text(t) }
            }
        }
    }
}
