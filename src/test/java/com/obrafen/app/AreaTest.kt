/*
 * Checks entry to the messenger by a hidden gesture on the wallpaper grid and exit by Back or by
 * the screen going off. Each test waits for the wallpaper face first, then finds its targets by
 * their on-screen size and position.
 */
package com.obrafen.app

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Entering and leaving the messenger (J12, J13, E6). */
@RunWith(RobolectricTestRunner::class)
class AreaTest {
    private val server = TestServer.server

    /**
     * Order 0 puts this rule outside the compose rule.
     */
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Before fun face() { rule.waitForText("WALLPAPER OF THE DAY", 60_000) }

    private fun clickables(): List<Pair<SemanticsNodeInteraction, androidx.compose.ui.geometry.Rect>> {
        val all = rule.onAllNodes(hasClickAction())
        // The index into the node collection matches the order of fetchSemanticsNodes, so each
        // interaction is paired with its own bounds in root pixels.
        return all.fetchSemanticsNodes().mapIndexed { i, n -> all[i] to n.boundsInRoot }
    }

    /** J12: two quick taps on the heart of tile 3, then tiles 0, 1 and 2, open the sealed area. */
    @Test fun sealedGesture() {
        rule.grid().performScrollToIndex(2)
        rule.waitForIdle()
        // The bounds are in pixels and the limits are in dp, so each limit is multiplied by
        // density; at density 2 a tile must be 200 to 400 px wide.
        val dp = rule.activity.resources.displayMetrics.density
        val nodes = clickables()
        val tiles = nodes.filter { (_, b) -> b.width in 100 * dp..200 * dp && b.height > 120 * dp }
            .sortedWith(compareBy({ it.second.top }, { it.second.left })).map { it.first }
        // Narrow nodes more than 100 dp down count as hearts, which leaves out the small buttons
        // near the top.
        val hearts = nodes.filter { (_, b) -> b.width < 50 * dp && b.top > 100 * dp }
            .sortedWith(compareBy({ it.second.top }, { it.second.left })).map { it.first }
        hearts[3].performClick(); hearts[3].performClick()
        tiles[0].performClick(); tiles[1].performClick(); tiles[2].performClick()
        rule.until { rule.vm().privateArea }
        rule.waitForText("Welcome back")
    }

    /** J13, E6: Back leaves the messenger, and so does the screen going off. */
    @Test fun backAndScreenOff() {
        rule.openCommunity()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForText("WALLPAPER OF THE DAY")
        rule.openCommunity()
        rule.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.waitForText("WALLPAPER OF THE DAY")
        assertFalse(rule.vm().privateArea)
        // Exactly one screen-off is expected, so leaving earlier by Back must not add to the
        // count.
        assertTrue(rule.vm().screenOffCount == 1)
    }
}
