package com.obrafen.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=AppStart`): the stub server, then the app as the system
 * launches it, until its first screen; saves target/screens/start.png and prints the texts. With
 * `-Dstart.as=user:password` it then signs in to the messenger (target/screens/community.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init { TestServer.server }

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test fun start() {
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.until(20_000) { rule.activity.let { rule.vm().ready } }
        rule.waitForIdle()
        val png = rule.screenshot("start")
        println("Server: ${TestServer.server.url}")
        println("Screen saved to ${png.path}")
        println("Texts on screen:")
        rule.texts().forEach { println("  $it") }
        // -Dstart.as=user:password goes on through "Community" and signs in (making the account).
        val who = System.getProperty("start.as")?.split(":", limit = 2) ?: return
        runCatching { runBlocking { Api.register(who[0], who[1], who[0], null) } }
        rule.openCommunity()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(who[0])
        rule.onAllNodes(hasSetTextAction())[1].performTextInput(who[1])
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.until(60_000) { rule.vm().signedIn || rule.vm().signInError != null }
        rule.waitForIdle()
        println("Community screen saved to ${rule.screenshot("community").path}")
        rule.texts().forEach { println("  $it") }
    }
}
