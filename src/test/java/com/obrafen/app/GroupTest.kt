package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import kotlin.math.abs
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

    /** J88, J89, J90, J87: I make a group of two friends; they learn its name, read my text, and theirs shows
     *  here with who wrote it; the list shows the group; a member's admin action is refused. */
    @Test fun createTalkAndList() {
        val gwen = Peer("gwen")
        val hugo = Peer("hugo")
        rule.signIn("iris")
        rule.befriend(gwen); rule.befriend(hugo)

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
        // J90: "@gw" offers Gwen; the pick goes out as a mention, which marks the group in her list.
        rule.composer().performTextInput("Hello @gw")
        rule.tap("@gwen")
        rule.composer().performTextInput("see you")   // typed on after the pick
        rule.sendButton()
        rule.until { rule.vm().groupMessages.any { it.text == "Hello @gwen see you" && it.serverId != null } }
        val got = gwen.run { gwen.groups.receive(gid); gwen.engine.store.history(GroupEngine.convOf(gid)) }
        assertEquals(listOf("Hello @gwen see you" to listOf(gwen.id)), got.map { it.text to it.mentions })
        assertTrue(gwen.run { gwen.groups.list() }.single { it.id == gid }.mentioned)

        hugo.run { hugo.groups.receive(gid); hugo.groups.sendText(gid, "Hi all", null) }
        rule.waitForText("Hi all")
        rule.waitForText("Hugo")
        val err = runCatching { hugo.run { hugo.groups.setOnlyAdminsPost(gid, true) } }.exceptionOrNull()
        assertEquals(403, (err as ApiException).status)

        // J64: a poll from the attach sheet; a vote from each side.
        rule.onNode(hasContentDescription("Attach")).performClick()
        rule.tap("Poll")
        rule.onNode(hasSetTextAction() and hasText("Ask a question")).performTextInput("Which peak?")
        rule.onNode(hasSetTextAction() and hasText("Option 1")).performTextInput("North")
        rule.onNode(hasSetTextAction() and hasText("Option 2")).performTextInput("South")
        rule.tap("Send")
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.messages.size } == 4 }
        val poll = gwen.run { gwen.groups.receive(gid); gwen.engine.store.history(GroupEngine.convOf(gid)) }.single { it.rich != null }
        gwen.run { gwen.groups.vote(gid, poll.mid, listOf(1)) }
        rule.until { rule.vm().groupMessages.any { it.mid == poll.mid && it.votes[gwen.id] == listOf(1) } }
        rule.tap("North")
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.messages.size } == 6 }
        gwen.run { gwen.groups.receive(gid) }
        assertEquals(mapOf(gwen.id to listOf(1), rule.vm().profileId to listOf(0)),
            gwen.run { gwen.engine.store.history(GroupEngine.convOf(gid)) }.single { it.mid == poll.mid }.votes)

        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.until { rule.vm().groupOpen == null }
        rule.until { rule.vm().groups.singleOrNull()?.let { it.name == "Hikers" && it.last?.mid == poll.mid } == true }
        assertTrue(rule.onAllNodesWithText("Hikers").fetchSemanticsNodes().isNotEmpty())
    }

    /** J93, J94, J97–J101, J103: as admin I rename the group, add someone who then learns its name, let only admins
     *  write (a member's text is refused), make a member admin, mute it, make an invite link and let a requester in,
     *  then delete it for everyone. */
    @Test fun adminInfoActions() {
        val kane = Peer("kane")
        val lena = Peer("lena")
        val moss = Peer("moss")
        rule.signIn("jade")
        rule.befriend(kane)
        rule.vm().createGroup("Climbers", listOf("kane"))
        rule.until { rule.vm().groupOpen != null }
        val gid = rule.vm().groupOpen!!
        rule.waitForText("2 members")
        rule.onAllNodesWithText("Climbers").onLast().performClick()
        rule.waitForText("Group info")

        rule.tap("Name")
        rule.onNode(hasSetTextAction() and hasText("Climbers")).performTextReplacement("Climbers Club")
        rule.tap("Save")
        // The others' phones read only once this phone's work is on the server (their calls swap the one Session).
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.messages.count { it.kind == "state" } == 2 } }
        kane.run { kane.groups.receive(gid) }
        assertEquals("Climbers Club", kane.groups.state(gid)?.name)

        rule.vm().addGroupMembers(listOf("lena"))   // what the "+" beside "Add someone by username" does
        rule.until { synchronized(server.state) { server.state.groupDirect.any { it.toUserId == lena.id && it.kind == "state" } } }
        lena.run { lena.groups.receive(gid) }
        assertEquals("Climbers Club", lena.groups.state(gid)?.name)

        rule.vm().setGroupOnlyAdmins(true)   // the "Only admins can send" switch
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.onlyAdminsPost } }
        val refused = runCatching { kane.run { kane.groups.receive(gid); kane.groups.sendText(gid, "Can I?", null) } }.exceptionOrNull()
        assertEquals("Only admins can send messages", refused?.message)
        assertEquals("failed", kane.run { kane.engine.store.history(GroupEngine.convOf(gid)) }.single { it.text == "Can I?" }.status)
        // The switch beside it, "Members can edit info", lets Kane rename the group.
        rule.scrollToText("Members can edit info")
        val y = rule.onNodeWithText("Members can edit info").fetchSemanticsNode().boundsInRoot.center.y
        rule.onAllNodes(isToggleable()).run { get(fetchSemanticsNodes().indices.minBy { abs(get(it).fetchSemanticsNode().boundsInRoot.center.y - y) }) }.performClick()
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.membersCanEditInfo } }
        kane.run { kane.groups.setInfo(gid, "Climbers Crew", "") }
        rule.waitForText("Climbers Crew")

        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText("@kane"))
        rule.onNode(hasText("@kane")).performClick()
        rule.tap("Make admin")
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.members[kane.id] } == "admin" }

        rule.tap("Mute")
        rule.tap("Mute for 8 hours")
        rule.until { (synchronized(server.state) { server.state.groups[gid]!!.mutedUntil[rule.vm().profileId] } ?: 0L) > System.currentTimeMillis() }

        rule.tap("Create invite link")
        rule.until { rule.vm().groupInviteLinks[gid] != null }
        val code = rule.vm().groupInviteLinks[gid]!!.substringAfter("/g/").substringBefore('#')
        moss.run { Api.request("POST", "/api/groups/invite/$code/join") }
        rule.waitForText("Moss asks to join")
        rule.tap("Let in")
        rule.until { synchronized(server.state) { moss.id in server.state.groups[gid]!!.members } }
        // A later rename keeps the link the members were given.
        val states = synchronized(server.state) { server.state.groups[gid]!!.messages.count { it.kind == "state" } }
        rule.tap("Name")
        rule.onNode(hasSetTextAction() and hasText("Climbers Crew")).performTextReplacement("Climbers")
        rule.tap("Save")
        rule.until { synchronized(server.state) { server.state.groups[gid]!!.messages.count { it.kind == "state" } == states + 1 } }
        kane.run { kane.groups.receive(gid) }
        assertEquals(rule.vm().groupInviteLinks[gid], kane.groups.inviteLink(gid))

        // J92: my message, read by Kane after its count came, shows as seen by one of the others.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.until { !rule.vm().groupInfoOpen }
        rule.composer().performTextInput("Meet at nine")
        rule.sendButton()
        rule.until { rule.vm().groupMessages.any { it.text == "Meet at nine" && it.serverId != null } }
        val sid = rule.vm().groupMessages.first { it.text == "Meet at nine" }.serverId!!
        rule.until { GroupViews.counts[sid] == 0 }
        kane.run { Api.request("POST", "/api/groups/$gid/read", org.json.JSONObject().put("upTo", sid)) }
        rule.hold("Meet at nine")
        rule.waitForText("Seen by 1 of")
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.onAllNodesWithText("Climbers").onLast().performClick()
        rule.waitForText("Group info")
        rule.tap("Delete group for everyone")
        rule.tap("DELETE")
        rule.until { rule.vm().groupOpen == null && synchronized(server.state) { gid !in server.state.groups } }
    }

    /** J96, J93, J102: someone's group link opens a question with the group's sealed name; joining opens it; another
     *  group opened over its info shows its chat; then I leave the first, which goes from my list. */
    @Test fun joinByLinkThenLeave() {
        val nora = Peer("nora")
        val gid = nora.run { nora.groups.create("Book club", emptyList()) }
        val link = nora.run { nora.groups.setAutoApprove(gid, true); nora.groups.makeInvite(gid) }
        rule.signIn("omar")
        rule.vm().handleDeepLink(android.net.Uri.parse(link))
        rule.waitForText("Book club")
        rule.waitForText("1 people.")
        rule.tap("Join")
        rule.until { rule.vm().groupOpen == gid }
        rule.until { rule.vm().groups.any { it.id == gid && it.name == "Book club" } }
        nora.run { nora.groups.sendText(gid, "Welcome Omar", null) }
        rule.waitForText("Welcome Omar")

        rule.onAllNodesWithText("Book club").onLast().performClick()
        rule.waitForText("Group info")
        val other = nora.run { nora.groups.create("Chess club", listOf("omar")) }
        rule.vm().openGroup(other)
        rule.until { rule.vm().groupOpen == other }
        assertTrue(!rule.vm().groupInfoOpen)
        rule.vm().openGroup(gid)
        rule.onAllNodesWithText("Book club").onLast().performClick()
        rule.tap("Leave group")
        rule.tap("LEAVE")
        rule.until { rule.vm().groupOpen == null && synchronized(server.state) { rule.vm().profileId !in server.state.groups[gid]!!.members } }
        rule.until { rule.vm().groups.none { it.id == gid } }
    }
}
