package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MeTab, the settings, and the pages and dialogs its rows open (J118–J129, J131, J132, J30). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** From the Chats tab: the sidebar's menu, then Settings. */
    private fun openSettings() {
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        rule.waitForText("Change photo")
    }

    /** Scrolls the settings (the list on top) to [text], then taps it. */
    private fun tap(text: String) {
        rule.until { scrollTo(text) || rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    }
    private fun scrollTo(text: String) = runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text)) }.isSuccess

    private fun user(name: String) = synchronized(server.state) { server.state.userByName(name)!! }

    /** A new process: the view model and the in-memory session are gone, and the activity starts again. */
    private fun restart() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }   // settings
        rule.until { rule.onAllNodes(hasText("Change photo")).fetchSemanticsNodes().isEmpty() }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }   // the messenger, back to the face
        rule.waitForText("WALLPAPER OF THE DAY")
        rule.activityRule.scenario.onActivity { it.viewModelStore.clear() }
        Session.wipe()
        rule.activityRule.scenario.recreate()
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
    }

    /** J122: Normal keeps the sign-in, so the app opens signed in after a restart; Private forgets it. */
    @Test fun normalModeStaysSignedInAcrossARestart() {
        rule.signIn("rhea")
        openSettings()
        tap("Normal")
        rule.until { SavedSignIn.exists(rule.vm().application) }
        assertEquals("normal", user("rhea").notificationMode)

        val before = rule.vm()
        restart()
        assertFalse(rule.vm() === before)
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Community")).performClick()
        rule.until(60_000) { rule.vm().signedIn }
        assertEquals("rhea", rule.vm().me!!.username)
        assertFalse(rule.texts().any { it == "Welcome back" })

        openSettings()
        tap("Private")
        rule.until { !SavedSignIn.exists(rule.vm().application) }
        assertEquals("private", user("rhea").notificationMode)
    }
}
