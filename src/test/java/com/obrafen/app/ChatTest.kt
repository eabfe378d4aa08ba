package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 1:1 chats between this phone and a second person's own engine, through the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = TestServer.server

    @get:Rule val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private fun signIn(name: String) {
        runBlocking { Api.register(name, "$name-password", name.replaceFirstChar { it.uppercase() }, null) }
        rule.waitForText("WALLPAPER OF THE DAY", 60_000)
        rule.openCommunity()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
        rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("$name-password")
        rule.onNode(hasText("Sign in") and hasClickAction()).performClick()
        rule.until(60_000) { rule.vm().signedIn }
    }

    private fun composer() = rule.onAllNodes(hasSetTextAction())[0]

    /** J31, J32, J38, J39, B1: a message arrives live and shows in the list; the chat opens with it;
     *  two texts go back and the other engine reads them; an empty one is not sent. */
    @Test fun receiveOpenAndReply() {
        signIn("amy")
        val me = rule.vm().me!!.id
        val bea = Peer("bea")
        val conv = bea.run { Api.createConversation("amy") }
        bea.run { bea.engine.sendText(conv, me, "Hi Amy") }
        rule.waitForText("Hi Amy")                  // the chat list's preview
        rule.until { rule.vm().conversations.singleOrNull()?.unread == 1 }
        rule.onNodeWithText("Bea").performClick()
        rule.until { rule.vm().chatOpen == conv }
        rule.until { rule.vm().chatMessages.any { it.text == "Hi Amy" } }
        composer().performTextInput("Hello Bea")
        rule.onAllNodes(hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.until { rule.vm().chatMessages.any { it.text == "Hello Bea" && it.status != "sending" } }
        composer().performTextInput("How are you?")
        rule.onAllNodes(hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.until { rule.vm().chatMessages.count { it.from == me && it.status != "sending" } == 2 }

        composer().performTextInput("   ")
        rule.onAllNodes(hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        val got = bea.run { bea.engine.syncPending() }.map { it.text }
        assertEquals(listOf("Hello Bea", "How are you?"), got)
        assertEquals(2, rule.vm().chatMessages.count { it.from == me })

    }

    /** J39: the server refuses a send (the other person blocked me); the text stays, marked failed. */
    @Test fun refusedSendIsMarkedFailed() {
        signIn("cal")
        val me = rule.vm().me!!.id
        val dee = Peer("dee")
        val conv = dee.run { Api.createConversation("cal") }
        dee.run { dee.engine.sendText(conv, me, "Hey Cal") }
        rule.waitForText("Hey Cal")
        dee.run { Api.block(me, true) }
        rule.onNodeWithText("Dee").performClick()
        rule.until { rule.vm().chatOpen == conv }
        composer().performTextInput("Still there?")
        rule.onAllNodes(hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.until { rule.vm().chatMessages.any { it.text == "Still there?" && it.status == "failed" } }
        rule.waitForText("Could not send. It will be tried again.")
        assertTrue(dee.run { dee.engine.syncPending() }.none { it.text == "Still there?" })
    }
}
