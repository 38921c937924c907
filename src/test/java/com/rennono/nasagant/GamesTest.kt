/*
 * Robolectric tests for the two games. One launches MainActivity with an open_service extra, taps
 * the snake entry and expects a score label. The others drive SnakeGame and SpiderGame objects
 * directly: they place food, rewrite columns and face-down counts, then assert what step, turn,
 * move and deal return and leave behind.
 */
package com.rennono.nasagant

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.ui.games.SnakeGame
import com.rennono.nasagant.ui.games.SpiderGame
import com.rennono.nasagant.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamesTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun service23_opensSnake() {
        val i = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("open_service", 23)
        ActivityScenario.launch<MainActivity>(i).use {
            rule.onNodeWithText("贪吃蛇").performClick()
            rule.onNodeWithText("得分", substring = true).assertExists()
        }
    }

    @Test fun snake_growsOnFood_endsAtWall() {
        val g = SnakeGame(8, 8)
        // The test expects the first step to reach this food, so the body grows to 4 segments and
        // the score to 1.
        g.food = 5 to 4
        g.step()
        assertEquals(4, g.body.size); assertEquals(1, g.score)
        g.turn(-1, 0) // 掉头不算
        repeat(2) { g.step() }
        assertFalse(g.over)
        // Two more steps leave the game running and the third ends it, which the test name
        // attributes to the wall.
        g.step()
        assertTrue(g.over)
    }

    /** 把 g 的第 c 列换成 ranks，全翻开。 */
    private fun SpiderGame.set(c: Int, vararg ranks: Int) { cols[c].clear(); cols[c].addAll(ranks.toList()); down[c] = 0 }

    @Test fun spider_movesOnlyDescendingRunOntoOneHigher() {
        val g = SpiderGame()
        // down[0] = 1 keeps the 9 face down. In these calls the middle argument is the index in
        // the source column where the moved run begins, so index 1 of column 0 is the 5.
        g.set(0, 9, 5, 4, 3); g.down[0] = 1
        g.set(1, 7); g.set(2, 6); g.set(3, 5, 3)
        assertFalse(g.move(0, 1, 1)) // 7 不比 5 大一
        assertFalse(g.move(3, 0, 2)) // 5,3 不连续
        assertTrue(g.move(0, 1, 2))
        assertEquals(listOf(6, 5, 4, 3), g.cols[2])
        assertEquals(0, g.down[0]) // 露出的 9 翻开
    }

    @Test fun spider_dealRefusedWithEmptyColumn_fullRunRemoved() {
        val g = SpiderGame()
        g.cols[4].clear()
        // With an empty column, deal is refused and the stock keeps all 50 cards.
        assertFalse(g.deal()); assertEquals(50, g.stock.size)
        // Column 0 holds 13 down to 2, all face up. Moving the lone 1 onto it completes a full
        // run, which must be removed and counted in done.
        g.set(0, *(13 downTo 2).toList().toIntArray()); g.set(1, 1)
        assertTrue(g.move(1, 0, 0))
        assertTrue(g.cols[0].isEmpty()); assertEquals(1, g.done)
    }
}
