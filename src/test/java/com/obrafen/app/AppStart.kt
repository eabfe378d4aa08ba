package com.obrafen.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (`mvn -B test -Dtest=AppStart`): the stub server, then the app as the system
 * launches it, until its first screen; saves target/screens/start.png and prints the texts.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init { TestServer.server }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test fun start() {
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.until(20_000) { rule.activity.let { rule.vm().ready } }
        rule.waitForIdle()
        val png = rule.screenshot("start")
        println("Server: ${TestServer.server.url}")
        println("Screen saved to ${png.path}")
        println("Texts on screen:")
        rule.texts().forEach { println("  $it") }
    }
}
