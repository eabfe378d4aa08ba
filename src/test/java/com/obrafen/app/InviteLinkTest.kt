package com.obrafen.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Someone's invite link opened on this phone (J81), which takes you into the messenger (J14). */
@RunWith(RobolectricTestRunner::class)
class InviteLinkTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** The link arrives as the system hands it over: a new VIEW intent to the running activity. */
    private fun open(link: String) = rule.runOnUiThread {
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(rule.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    /** J14, J81: on the wallpaper face a link jumps into the messenger; after signing in it asks, then sends the request. */
    @Test fun linkFromTheFaceAsksThenSendsARequest() {
        val ulla = Peer("ulla")
        runBlocking { Api.register("vera", "vera-password", "Vera", null) }
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        open(inviteLink("ulla"))
        rule.waitForText("Welcome back")   // the messenger's sign-in, with no menu tapped
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("vera")
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("vera-password")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.waitForText("Add Ulla?", 60_000)
        rule.waitForText("@ulla will get a friend request.")
        rule.onNode(hasText("Send friend request") and hasClickAction()).performClick()
        rule.waitForText("We told Ulla. You can chat once they accept.")
        assertEquals(listOf("vera"), ulla.run { Api.incomingRequests() }.map { it.username })
    }

    /** J81: a link to no one says so; a friend's link opens our chat at once. */
    @Test fun unknownNameAndFriendLinks() {
        val wim = Peer("wim")
        rule.signIn("xena")
        open(inviteLink("nobody_here"))
        rule.waitForText("There is no one called @nobody_here on Sunvale.")
        rule.onNode(hasText("OK") and hasClickAction()).performClick()

        wim.run { Api.sendFriendRequest("xena") }
        rule.until { rule.vm().incoming.isNotEmpty() }
        rule.vm().answerRequest(rule.vm().incoming.single(), "accept")
        rule.until { rule.vm().friends.any { it.id == wim.id } }
        open(inviteLink("wim"))
        rule.until { rule.vm().openConversation?.otherUserId == wim.id }
        assertEquals(null, rule.vm().inviteDialog)
    }
}
