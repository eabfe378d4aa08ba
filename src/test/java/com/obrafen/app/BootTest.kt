package com.obrafen.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** J1: the boot runs its steps and the splash gives way to the wallpaper face. */
    @Test fun bootReachesTheFace() {
        val vm = rule.vm()
        rule.until(60_000) { vm.phase == Phase.Done || vm.phase == Phase.Failed }
        assertEquals(vm.label, Phase.Done, vm.phase)
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        assertTrue(vm.ready)
        assertTrue(vm.signupOptions!!.open)
        rule.onNodeWithText("Nature").assertExists()   // a category the server served
    }
}

@RunWith(RobolectricTestRunner::class)
class BootRetryTest {
    private val server = TestServer.server.apply { down = true }

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** J2: with the server down the boot fails; "Try again" reaches the face once it is up. */
    @Test fun tryAgainAfterTheServerComesBack() {
        try {
            rule.waitForText("Try again", 30_000)
            assertEquals(Phase.Failed, rule.vm().phase)
            server.down = false
            rule.onNodeWithText("Try again").performClick()
            rule.waitForText("WALLPAPER OF THE DAY", 60_000)
            assertEquals(Phase.Done, rule.vm().phase)
        } finally { server.down = false }
    }
}
