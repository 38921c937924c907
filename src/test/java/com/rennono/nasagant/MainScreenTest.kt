/*
 * Launches MainActivity through an Android Compose rule and checks the bottom bar's four tabs by
 * content description. It also checks that selecting the mirror tab adds a second node carrying
 * its text.
 */
package com.rennono.nasagant

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.rennono.nasagant.ui.main.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startsWithFourTabs_andTapSelects() {
        for (t in listOf("首页", "镜像", "沙龙", "我的")) rule.onNodeWithContentDescription(t).assertIsDisplayed()
        // The 镜像 tab shows its own title once selected.
        rule.onAllNodesWithText("镜像").assertCountEquals(1)
        rule.onNodeWithContentDescription("镜像").performClick()
        rule.onAllNodesWithText("镜像").assertCountEquals(2)
    }
}
