/*
 * Plays single-suit Spider Solitaire. SpiderGame holds the deck, the ten columns and the face-down
 * counts, and SpiderSolitaireScreen draws them and turns taps into calls to move and deal. The
 * game's lists and counters are plain fields, not Compose state, so the screen bumps a tick after
 * each change and rebuilds the board under key(tick). Only replacing the game object itself is
 * tracked as state. A first tap selects a face-up run, and a tap on another column then tries to
 * move that run there.
 */
package com.rennono.nasagant.ui.games

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.ui.web.TitleBar
import kotlin.random.Random

/** 单花色蜘蛛纸牌规则：牌只记点数 1..13（两副共 104 张）；down[c] 是第 c 列底部扣着的张数。 */
class SpiderGame(rnd: Random = Random.Default) {
    /**
     * Eight copies of each rank 1..13 make 104 cards. Cards are taken from the end of this list,
     * and the 50 left after the layout give five deals of ten.
     */
    val stock = List(104) { it % 13 + 1 }.shuffled(rnd).toMutableList()
    /** 前四列 6 张、后六列 5 张，各列只翻开最上面一张；余下 50 张留作发牌。 */
    val cols = List(10) { c -> MutableList(if (c < 4) 6 else 5) { stock.removeLast() } }
    /**
     * Every card but the top one starts face down. settle keeps 0 <= down[c] <= size, and down[c]
     * == size means the top card is face down and must be flipped.
     */
    val down = IntArray(10) { cols[it].size - 1 }
    /**
     * Counts the completed K-to-A runs that have been removed. Eight means all 104 cards are gone.
     */
    var done = 0; private set
    var moves = 0; private set
    /**
     * The score can drop below zero after many moves. For example, 120 moves with 3 runs done
     * scores 500 - 120 + 300 = 680.
     */
    val score get() = 500 - moves + 100 * done
    val won get() = done == 8

    /** 第 c 列从第 i 张到最上面是否全翻开且逐张小一。 */
    fun canPick(c: Int, i: Int) =
        i >= down[c] && i < cols[c].size && (i until cols[c].size - 1).all { cols[c][it] == cols[c][it + 1] + 1 }

    /** 把第 from 列从第 i 张起的一串移到 to 列：目标列空，或其最上面一张大一。 */
    fun move(from: Int, i: Int, to: Int): Boolean {
        val t = cols[to]
        // Rejects a move to the same column, a run that is not face up and descending, and a
        // target whose top card is not exactly one higher. An empty target accepts any run: a
        // 9-8-7 run goes only onto a 10 or an empty column.
        if (from == to || !canPick(from, i) || (t.isNotEmpty() && t.last() != cols[from][i] + 1)) return false
        // subList is a live view, so appending it and then clearing it moves the cards. Clearing
        // first would leave nothing to append.
        val run = cols[from].subList(i, cols[from].size)
        t += run
        run.clear()
        // Only successful moves are counted. The source may now show a face-down card and the
        // target may hold a finished run, so both columns are settled afterwards.
        moves++
        settle(from); settle(to)
        return true
    }

    /** 每列发一张；没牌或有空列时不发。 */
    fun deal(): Boolean {
        // An empty stock or any empty column blocks the deal, and a refused deal changes nothing.
        if (stock.isEmpty() || cols.any { it.isEmpty() }) return false
        // down[c] does not change here, so each newly dealt card lands face up.
        for (c in cols) c += stock.removeLast()
        moves++
        for (c in 0..9) settle(c)
        return true
    }

    /** 列尾凑齐 K→A 就收走；最上面一张扣着就翻开。 */
    private fun settle(c: Int) {
        val col = cols[c]
        val n = col.size
        // The length check comes first, so a column shorter than 13 is never indexed below zero,
        // and it also requires all 13 cards to be face up. For a 20-card column with 5 face down,
        // cards 7..19 are tested as K..A; if they match they are cleared, leaving 7 cards.
        if (n - 13 >= down[c] && col[n - 13] == 13 && canPick(c, n - 13)) { col.subList(n - 13, n).clear(); done++ }
        // Flips the new top card when the last face-up card was removed.
        if (col.isNotEmpty() && down[c] == col.size) down[c]--
    }
}

private val RANKS = listOf("A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K")

@Composable
fun SpiderSolitaireScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var game by remember { mutableStateOf(SpiderGame()) }
    var tick by remember { mutableIntStateOf(0) }
    /** 选中的一串：列号 to 起始张 */
    var sel by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // 已选中时点别的列就移过去；否则点翻开的一串选中它，再点一次取消
    fun tap(c: Int, i: Int) {
        // With a selection, a tap on another column tries the move (a failed move is ignored) and
        // clears the selection. In that case i is unused, which is how a background tap with -1
        // reaches an empty column. Otherwise the tapped card is selected if it starts a pickable
        // run, and tapping the selected card again, or the background, clears the selection. With
        // (3,5) selected, tap(3,7) selects (3,7) when cards 7 onward form a run.
        val s = sel
        sel = if (s != null && s.first != c) null.also { game.move(s.first, s.second, c) }
        else (c to i).takeIf { i >= 0 && it != s && game.canPick(c, i) }
        // Always bumped, because selecting, deselecting and moving all change the board.
        tick++
    }
    Column(Modifier.fillMaxSize()) {
        TitleBar("蜘蛛纸牌", onBack)
        // 规则类不是快照状态：每次操作换 key，重画牌面
        key(tick) {
            // The stock starts at 50 and loses ten per deal, so this is the number of deals left.
            // It is zero exactly when the stock is empty.
            val left = game.stock.size / 10
            Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("步数${game.moves} 得分${game.score} 已收${game.done}/8", Modifier.weight(1f), fontSize = 12.sp)
                TextButton({
                    // The button is disabled when no deals are left, so a refused deal here comes
                    // from an empty column.
                    if (!game.deal()) Toast.makeText(ctx, "有空列时不能发牌", Toast.LENGTH_SHORT).show()
                    sel = null; tick++
                }, enabled = left > 0) { Text("发牌($left)") }
                TextButton({ game = SpiderGame(); sel = null }) { Text("重新开始") }
            }
            if (game.won) Text("恭喜，八组全部收完！", Modifier.padding(8.dp), color = Color(0xFF2E7D32))
            Row(Modifier.fillMaxSize().padding(2.dp)) {
                game.cols.forEachIndexed { c, col ->
                    Box(Modifier.weight(1f).fillMaxHeight().padding(1.dp).clickable { tap(c, -1) }) {
                        val shape = RoundedCornerShape(4.dp)
                        if (col.isEmpty()) Box(Modifier.fillMaxWidth().height(52.dp).border(1.dp, Color.Gray, shape))
                        var y = 0
                        col.forEachIndexed { i, r ->
                            val up = i >= game.down[c]
                            // Highlights every card from the selected index to the top of that
                            // column.
                            val picked = sel?.let { it.first == c && i >= it.second } == true
                            Box(
                                Modifier.offset(y = y.dp).fillMaxWidth().height(52.dp)
                                    .background(if (!up) Color(0xFF3F51B5) else if (picked) Color(0xFFFFF59D) else Color.White, shape)
                                    .border(1.dp, Color.Gray, shape).clickable { tap(c, i) },
                            ) { if (up) Text(RANKS[r - 1] + "♠", Modifier.padding(2.dp), Color.Black, 11.sp) }
                            // Face-up cards sit 20dp apart so the rank is visible, and face-down
                            // cards 8dp apart. Four down and two up give offsets 0, 8, 16, 24, 32,
                            // 52.
                            y += if (up) 20 else 8
                        }
                    }
                }
            }
        }
    }
}
