package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Groups between this phone and two other people's own group clients, through the stub server. */
@RunWith(RobolectricTestRunner::class)
class GroupTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private fun befriend(peer: Peer) {
        peer.run { Api.sendFriendRequest(rule.vm().me!!.username) }
        rule.until { rule.vm().incoming.any { it.username == peer.name } }
        rule.vm().answerRequest(rule.vm().incoming.first { it.username == peer.name }, "accept")
        rule.until { rule.vm().friends.any { it.id == peer.id } }
    }

    /** J88, J89, J90, J87: I make a group of two friends; they learn its name, read my text, and theirs shows
     *  here with who wrote it; the list shows the group; a member's admin action is refused. */
    @Test fun createTalkAndList() {
        val gwen = Peer("gwen")
        val hugo = Peer("hugo")
        rule.signIn("iris")
        befriend(gwen); befriend(hugo)

        rule.onNode(hasText("Groups") and hasClickAction()).performClick()
        rule.onNode(hasContentDescription("New group")).performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Hikers")
        rule.onAllNodesWithText("Gwen")[0].performClick()
        rule.onAllNodesWithText("Hugo")[0].performClick()
        rule.onNode(hasText("Create group") and hasClickAction()).performClick()
        rule.until { rule.vm().groupOpen != null }
        val gid = rule.vm().groupOpen!!
        rule.waitForText("3 members")

        gwen.run { gwen.groups.receive(gid) }
        assertEquals("Hikers", gwen.groups.state(gid)?.name)
        rule.composer().performTextInput("Hello hikers")
        rule.sendButton()
        rule.until { rule.vm().groupMessages.any { it.text == "Hello hikers" && it.serverId != null } }
        val got = gwen.run { gwen.groups.receive(gid); gwen.engine.store.history(GroupEngine.convOf(gid)) }
        assertEquals(listOf("Hello hikers"), got.map { it.text })

        hugo.run { hugo.groups.receive(gid); hugo.groups.sendText(gid, "Hi all", null) }
        rule.waitForText("Hi all")
        rule.waitForText("Hugo")
        val err = runCatching { hugo.run { hugo.groups.setOnlyAdminsPost(gid, true) } }.exceptionOrNull()
        assertEquals(403, (err as ApiException).status)

        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.until { rule.vm().groupOpen == null }
        rule.until { rule.vm().groups.singleOrNull()?.let { it.name == "Hikers" && it.last?.text == "Hi all" } == true }
        assertTrue(rule.onAllNodesWithText("Hikers").fetchSemanticsNodes().isNotEmpty())
    }
}
