/*
 * Drives the signed-in shell through the real MainActivity under Robolectric, against the stub
 * server shared by the whole run. Each test registers accounts with Api, seeds or trims server
 * state while holding the lock on server.state, and signs in through the community form. It then
 * checks either what the screen shows or what the engine changed on the server. Server state is
 * read and written only under that lock, because the server answers on its own threads.
 */
package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.obrafen.stub.DirectChat
import com.obrafen.stub.activeDevices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed-in messenger's shell (J15, J16) and the prekey top-up (B4), from the face. */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val server = TestServer.server

    /**
     * Order 0 makes the view-model factory reset run before the compose rule launches the
     * activity, so this test gets its own view model.
     */
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /**
     * Fills the first text field with the user name and the second with the password, in that
     * order, then waits up to 60 s for the view model to report signedIn.
     */
    private fun signIn(user: String, pass: String) {
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.openCommunity()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(user)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(pass)
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.until(60_000) { rule.vm().signedIn }
    }

    private fun tab(label: String) = rule.onNode(hasText(label) and hasClickAction()).performClick()

    /** J15, J16: the chat list from the server, the four tabs from the bottom bar, the sidebar and its settings. */
    @Test fun tabsSidebarAndSettings() {
        // Both accounts exist before the UI starts, so the chat seeded below can name them.
        runBlocking { Api.register("olga", "olga-password", "Olga", null); Api.register("pete", "pete-password", "Pete", null) }
        synchronized(server.state) {
            val s = server.state
            // A direct chat with a new id between Olga and Pete, stored straight into the server's
            // chats, makes Pete show in Olga's list without any message sent.
            DirectChat(s.newChatId(), s.userByName("olga")!!.id, s.userByName("pete")!!.id).also { s.chats[it.id] = it }
        }
        signIn("olga", "olga-password")
        rule.waitForText("Pete")
        tab("Groups"); rule.waitForText("No groups yet.")
        tab("Calls"); rule.waitForText("No calls yet.")
        tab("Statuses"); rule.waitForText("My status")
        tab("Chats"); rule.waitForText("Pete")
        // The first clickable node opens the sidebar, which shows the signed-in user's own name.
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.waitForText("Olga")
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        rule.scrollToText("Log out")
        // Exactly one clickable "Log out" must be present once the settings list has scrolled to
        // it.
        rule.until { rule.onAllNodes(hasText("Log out") and hasClickAction()).fetchSemanticsNodes().size == 1 }
    }

    /** B4: once others have used up this phone's one-time prekeys, the engine uploads fresh ones. */
    @Test fun prekeyTopUp() {
        runBlocking { Api.register("quinn", "quinn-password", "Quinn", null) }
        signIn("quinn", "quinn-password")
        val id = rule.vm().me!!.id
        // A freshly registered user has one active device; single() fails the test if there are
        // none or several.
        val device = synchronized(server.state) { server.state.activeDevices(id).single() }
        // Keeps the first five one-time prekeys; toList() copies the keys so the map is not
        // changed while it is being iterated.
        synchronized(server.state) { device.preKeys.keys.drop(5).toList().forEach { device.preKeys.remove(it) } }
        var done = false   // on the app's main-thread scope, where the engine's other work runs
        rule.vm().viewModelScope.launch { rule.vm().engine!!.maintainKeys(); done = true }
        rule.until { done }
        // The top-up must bring the stock back to 100: with 5 left, 95 new keys have to be
        // uploaded.
        assertEquals(100, synchronized(server.state) { device.preKeys.size })
    }
}
