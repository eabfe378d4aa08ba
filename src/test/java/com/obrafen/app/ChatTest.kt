package com.obrafen.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.launch
import androidx.lifecycle.viewModelScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 1:1 chats between this phone and a second person's own engine, through the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** J31, J32, J38, J39, B1: a message arrives live and shows in the list; the chat opens with it;
     *  two texts go back and the other engine reads them; an empty one is not sent. */
    @Test fun receiveOpenAndReply() {
        val bea = Peer("bea")
        val conv = rule.startedBy("amy", bea, "Hi Amy")  // shown as the chat list's preview
        val me = rule.vm().me!!.id
        rule.until { rule.vm().conversations.singleOrNull()?.unread == 1 }
        rule.onAllNodesWithText("Bea")[0].performClick()   // the list row (a banner may show the name too)
        rule.until { rule.vm().chatOpen == conv }
        rule.until { rule.vm().chatMessages.any { it.text == "Hi Amy" } }
        rule.composer().performTextInput("Hello Bea")
        rule.sendButton()
        rule.until { rule.vm().chatMessages.any { it.text == "Hello Bea" && it.status != "sending" } }
        rule.composer().performTextInput("How are you?")
        rule.sendButton()
        rule.until { rule.vm().chatMessages.count { it.from == me && it.status != "sending" } == 2 }

        rule.composer().performTextInput("   ")   // blank: the field offers the mic, not Send
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Send")).fetchSemanticsNodes().isEmpty())
        val got = bea.run { bea.engine.syncPending() }.map { it.text }
        assertEquals(listOf("Hello Bea", "How are you?"), got)
        assertEquals(2, rule.vm().chatMessages.count { it.from == me })
    }

    /** J39: the server refuses a send (the other person blocked me); the text stays, marked failed. */
    @Test fun refusedSendIsMarkedFailed() {
        val dee = Peer("dee")
        val conv = rule.startedBy("cal", dee, "Hey Cal")
        val me = rule.vm().me!!.id
        dee.run { Api.block(me, true) }
        rule.onAllNodesWithText("Dee")[0].performClick()
        rule.until { rule.vm().chatOpen == conv }
        rule.composer().performTextInput("Still there?")
        rule.sendButton()
        rule.until { rule.vm().chatMessages.any { it.text == "Still there?" && it.status == "failed" } }
        rule.waitForText("Could not send. It will be tried again.")
        assertTrue(dee.run { dee.engine.syncPending() }.none { it.text == "Still there?" })
    }

    private fun sheet(text: String, item: String) {
        rule.hold(text)
        rule.waitForText(item)
        rule.onNode(hasText(item) and hasClickAction()).performScrollTo().performClick()
    }

    private fun serverMsg(text: String) = rule.vm().chatMessages.first { it.text == text }.serverId!!
        .let { synchronized(server.state) { server.state.messages[it]!! } }

    /** J42 to J46: from the long-press sheet, a reaction, a star, a copy and an edit the other side gets. */
    @Test fun messageSheet() {
        val fox = Peer("fox")
        val conv = rule.chatWith("eve", fox, "Morning Eve")
        rule.send("See you at 9")
        sheet("See you at 9", "Star")
        rule.until { rule.vm().chatMessages.first { it.text == "See you at 9" }.starred }
        sheet("Morning Eve", "Copy")
        val clip = rule.activity.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Morning Eve", clip.getItemAt(0).text.toString())
        sheet("Morning Eve", "👍")
        rule.until { rule.vm().chatMessages.first { it.text == "Morning Eve" }.reactions.isNotEmpty() }
        assertEquals("👍", synchronized(server.state) { serverMsg("Morning Eve").reactions.values.single() })
        sheet("See you at 9", "Edit")
        rule.composer().performTextReplacement("See you at 10")
        rule.sendButton()
        rule.until { rule.vm().chatMessages.any { it.text == "See you at 10" && it.edited } }
        val got = fox.run { fox.engine.syncPending(); fox.engine.store.history(conv) }
        assertTrue(got.any { it.text == "See you at 10" && it.edited })
    }

    /** J47: deleting for me hides a message here only; deleting for everyone asks first, then tombstones it on the server. */
    @Test fun deleteForMeAndEveryone() {
        val gus = Peer("gus")
        rule.chatWith("hana", gus, "Old news")
        rule.send("Oops, wrong chat")
        sheet("Old news", "Delete for me")
        rule.until { rule.vm().chatMessages.none { it.text == "Old news" } }
        sheet("Oops, wrong chat", "Delete for everyone")
        rule.waitForText("Delete for everyone?")
        rule.onAllNodes(hasText("Delete for everyone") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        rule.until { rule.vm().chatMessages.any { it.deleted } }
        assertTrue(synchronized(server.state) { server.state.messages.values.any { it.deletedForEveryone } })
    }

    /** J41: a reply from the sheet reaches the other side pointing at the message it answers. */
    @Test fun reply() {
        val jan = Peer("jan")
        val conv = rule.chatWith("ida", jan, "Lunch today?")
        sheet("Lunch today?", "Reply")
        rule.waitForText("Reply: Lunch today?")
        rule.send("Sure, at one")
        val theirs = jan.run { jan.engine.syncPending(); jan.engine.store.history(conv) }
        val asked = theirs.first { it.text == "Lunch today?" }
        assertEquals(asked.mid, theirs.first { it.text == "Sure, at one" }.replyToMid)
    }

    /** J40: typing goes to the other side's live connection, and theirs shows in the chat's header. */
    @Test fun typing() {
        val lee = Peer("lee")
        val conv = rule.chatWith("kai", lee, "Are you there?")
        val ws = lee.connect()
        rule.until { synchronized(server.state) { server.state.hub.isUserOnline(lee.id) } }
        rule.composer().performTextInput("Ye")
        rule.until { lee.frames.any { it.getString("type") == "typing" && it.getJSONObject("payload").getBoolean("typing") } }
        ws.send(org.json.JSONObject().put("type", "typing").put("payload", org.json.JSONObject().put("conversationId", conv).put("typing", true)).toString())
        rule.waitForText("typing…")
        ws.close(1000, null)
    }

    /** E9: tapping a message notification while the app runs opens that conversation. */
    @Test fun notificationOpensChat() {
        val conv = rule.startedBy("max2", Peer("nia"), "Ping")
        val tap = android.content.Intent(rule.activity, MainActivity::class.java).putExtra("open_conversation", conv)
        MainActivity::class.java.getDeclaredMethod("onNewIntent", android.content.Intent::class.java).apply { isAccessible = true }.invoke(rule.activity, tap)
        rule.until { rule.vm().chatOpen == conv }
        rule.until { rule.vm().chatMessages.any { it.text == "Ping" } }
    }

    /** J33, J34: from a held row of the list, pin, mark unread, archive, then delete the chat. */
    @Test fun chatListMenu() {
        val conv = rule.startedBy("ola", Peer("pam"), "Yo")
        val me = rule.vm().me!!.id
        rule.until { rule.vm().banner != null }
        rule.until { rule.vm().banner == null }   // gone by its own timer, so the row is what is held
        fun pref() = synchronized(server.state) { server.state.chatPrefs[Triple(me, "c", conv)] }
        sheet("Pam", "Pin")
        rule.until { pref()?.pinnedAt != null }
        sheet("Pam", "Mark as unread")
        rule.until { pref()?.markedUnread == true }
        sheet("Pam", "Archive")
        rule.waitForText("Archived chats (1)")
        assertTrue(pref()?.archivedAt != null)
        rule.onNodeWithText("Archived chats (1)").performClick()
        sheet("Pam", "Delete chat")
        rule.until { rule.vm().conversations.isEmpty() }
        assertTrue(synchronized(server.state) { me in server.state.chats[conv]!!.hiddenFor })
    }

    /** J17: a message for a chat that is not open shows a banner; a tap opens the chat, a swipe up dismisses it. */
    @Test fun banner() {
        val uma = Peer("uma")
        val conv = rule.startedBy("tia", uma, "Knock knock")
        val me = rule.vm().me!!.id
        rule.until { rule.vm().banner != null }
        rule.onAllNodes(hasText("Knock knock") and hasClickAction()).onLast().performClick()
        rule.until { rule.vm().chatOpen == conv && rule.vm().banner == null }
        rule.vm().closeChat()
        uma.run { uma.engine.sendText(conv, me, "Who is there?") }
        rule.until { rule.vm().banner?.text == "Who is there?" }
        rule.onAllNodes(hasText("Who is there?") and hasClickAction()).onLast().performTouchInput { swipeUp(durationMillis = 50) }   // a quick flick
        assertEquals(null, rule.vm().banner)   // at once, not by its timer
        assertEquals(null, rule.vm().chatOpen)
    }

    /** J62, J63: a friend's card goes to the chat; a card that comes opens a chat with that person; a place opens the map. */
    @Test fun contactAndPlaceCards() {
        val kit = Peer("kit")
        val lux = Peer("lux")
        val conv = rule.chatWith("mae", kit, "Who should I ask?")
        val me = rule.vm().profileId
        lux.run { Api.sendFriendRequest("mae") }
        rule.until { rule.vm().incoming.isNotEmpty() }
        rule.vm().answerRequest(rule.vm().incoming.single(), "accept")
        rule.until { rule.vm().friends.any { it.id == lux.id } }

        rule.onNode(androidx.compose.ui.test.hasContentDescription("Attach")).performClick()
        rule.onNode(hasText("Contact") and hasClickAction()).performScrollTo().performClick()
        rule.onNode(hasText("@lux")).performClick()
        rule.until { rule.vm().chatMessages.any { it.rich != null && it.serverId != null } }
        val got = kit.run { kit.engine.syncPending() }.single()
        assertTrue(got.rich!!.contains("\"username\":\"lux\""))

        kit.run { kit.engine.sendText(conv, me, "📍", rich = Rich.location(51.5, -0.12)) }
        rule.waitForText("Open in maps")
        rule.onNodeWithText("Location").performClick()
        assertEquals(Rich.mapUrl(51.5, -0.12), shadowOf(rule.activity).nextStartedActivity.data.toString())

        kit.run { kit.engine.sendText(conv, me, "Ask Lux", rule.vm().chatMessages.first().mid, rich = Rich.contact("lux", "Lux")) }
        rule.until { rule.vm().chatMessages.count { it.rich?.contains("contact") == true } == 2 }
        rule.onAllNodes(hasText("Message") and hasClickAction() and !hasSetTextAction()).onLast().performClick()
        rule.until { rule.vm().openConversation?.otherUserId == lux.id }
    }

    /** J39: a link in the text gets the server's card before sending, and the card goes with it. */
    @Test fun linkPreviewGoesWithTheText() {
        val obi = Peer("obi")
        rule.chatWith("noa", obi, "Send me that picture")
        rule.composer().performTextInput("Here: ${server.url}/w/1")
        val title = com.obrafen.stub.WallpaperData.byId(1)!!.title
        rule.waitForText(title)   // the card above the field
        rule.sendButton()
        rule.until { rule.vm().chatMessages.any { it.linkPreview != null && it.serverId != null } }
        assertTrue(obi.run { obi.engine.syncPending() }.single().linkPreview!!.contains(title))
    }

    /** J38: a long history shows its newest page; scrolling up to the oldest shown brings the page before. */
    @Test fun olderMessagesOnScroll() {
        val oldb = Peer("oldb")
        val conv = rule.startedBy("olda", oldb, "Newest")
        var kept = false
        val base = System.currentTimeMillis() - 100_000
        val old = (1..60).map { ChatMessage("old-$it", null, conv, oldb.id, base + it, "text", "Old $it") }
        rule.vm().viewModelScope.launch { rule.vm().engine!!.store.importMessages(conv, old); kept = true }   // already on this phone
        rule.until { kept }
        rule.onAllNodesWithText("Oldb")[0].performClick()
        rule.until { rule.vm().chatMessages.size == 50 }
        rule.onAllNodes(androidx.compose.ui.test.hasScrollToIndexAction()).onLast().performScrollToIndex(0)
        rule.until { rule.vm().chatMessages.size == 61 }
        rule.onAllNodes(androidx.compose.ui.test.hasScrollToIndexAction()).onLast().performScrollToIndex(0)
        rule.waitForText("Old 1")
    }

    /** J48: two of my messages picked from the sheet go together, for everyone. */
    @Test fun selectAndDeleteTwo() {
        val selb = Peer("selb")
        rule.chatWith("sela", selb, "One")
        rule.send("Two")
        rule.send("Three")
        sheet("Two", "Select")
        rule.waitForText("1 selected")
        val y = rule.onAllNodesWithText("Three").onLast().fetchSemanticsNode().boundsInRoot.center.y
        rule.onRoot().performTouchInput { click(androidx.compose.ui.geometry.Offset(30f, y)) }   // its tick circle
        rule.waitForText("2 selected")
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Delete")).performClick()
        rule.onNode(hasText("Delete for everyone") and hasClickAction()).performScrollTo().performClick()
        rule.until { rule.vm().chatMessages.count { it.deleted } == 2 }
        assertEquals(listOf("One"), rule.vm().chatMessages.filter { !it.deleted }.map { it.text })
    }

    /** B3: in Normal mode a text the app kept in its outbox, and stopped before storing, goes out after a restart. */
    @Test fun outboxSurvivesARestart() {
        val quill = Peer("quill")
        val conv = rule.chatWith("quade", quill, "Write me later")
        rule.vm().setMode("normal")
        rule.until { SavedSignIn.exists(rule.vm().application) }
        // What SendChatCoroutine keeps first, as a stop right after it leaves it.
        Outbox.save(rule.vm().application, "left-behind", conv, 0, "text", "Message", "",
            org.json.JSONObject().put("uid", rule.vm().profileId.toString()).put("ts", System.currentTimeMillis()),
            "Kept for later".toByteArray(), null, "text.txt")

        rule.restart()
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Community")).performClick()
        rule.until(60_000) { rule.vm().signedIn }
        rule.until { synchronized(server.state) { server.state.messages.values.count { it.convId == conv } } == 2 }
        assertTrue(quill.run { quill.engine.syncPending() }.any { it.text == "Kept for later" })
        rule.until { Outbox.list(rule.vm().application).isEmpty() }
    }

    /** B2: what came while the live connection was down shows once the app is back in view. */
    @Test fun syncsWhenBackInView() {
        val yul = Peer("yul")
        val conv = rule.startedBy("zia", yul, "First")
        rule.vm().socket!!.close()   // the phone slept; nothing arrives live
        yul.run { yul.engine.sendText(conv, rule.vm().me!!.id, "While you were away") }
        repeat(20) { rule.until { true } }
        assertEquals("First", rule.vm().previews[conv]?.text)
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        rule.activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        rule.waitForText("While you were away")
    }

    /** E16, B7: a text that failed goes out again when the network comes (back). */
    @Test fun retryWhenNetworkReturns() {
        val wes = Peer("wes")
        val conv = rule.chatWith("vic", wes, "Signal is bad here")
        // Refused for now (blocked), accepted again once unblocked; set on the server itself, as a swap to
        // wes's session could meet a request of the app's still in flight.
        val block = wes.id to rule.vm().me!!.id
        synchronized(server.state) { server.state.blocks.add(block) }
        rule.composer().performTextInput("Can you hear me?")
        rule.sendButton()
        rule.until { rule.vm().chatMessages.any { it.text == "Can you hear me?" && it.status == "failed" } }
        synchronized(server.state) { server.state.blocks.remove(block) }
        val cm = rule.activity.getSystemService(android.net.ConnectivityManager::class.java)!!
        val network = org.robolectric.shadows.ShadowNetwork.newInstance(1)
        org.robolectric.Shadows.shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }   // as the system calls it
        rule.until { rule.vm().chatMessages.any { it.text == "Can you hear me?" && it.serverId != null } }
        assertTrue(wes.run { wes.engine.syncPending() }.any { it.text == "Can you hear me?" && it.convId == conv })
    }

    /** J65, B6: the disappearing timer is set for both from the chat; its line shows, new messages get an
     *  expiry, and an expired one goes. */
    @Test fun disappearingTimer() {
        val yan = Peer("yan")
        val conv = rule.chatWith("xia", yan, "Hello")
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Disappearing messages")).performClick()
        rule.onNode(hasText("24 hours") and hasClickAction()).performClick()
        rule.waitForText("You turned on disappearing messages. New messages will disappear after 24 hours.")
        assertEquals(86_400, synchronized(server.state) { server.state.chats[conv]!!.disappearAfter })
        rule.send("Gone tomorrow")
        assertTrue(synchronized(server.state) { serverMsg("Gone tomorrow").expiresAt != null })
        // B6: once its time has passed (made so here), the next minute's check takes it off this phone.
        val m = rule.vm().chatMessages.first { it.text == "Gone tomorrow" }
        assertTrue(m.expiresAt > System.currentTimeMillis())
        var aged = false   // on the app's own main-thread scope, where the store's other users run
        rule.vm().viewModelScope.launch { rule.vm().engine!!.store.update(conv, m.mid) { it.copy(expiresAt = System.currentTimeMillis() - 1) }; aged = true }
        rule.until { aged }
        org.robolectric.shadows.ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        rule.until { rule.vm().chatMessages.none { it.text == "Gone tomorrow" } }
        assertTrue(rule.vm().chatMessages.any { it.text == "Hello" })
    }

    /** J68: searching the chat finds the messages with the words; a result takes me back to the chat at it. */
    @Test fun searchInChat() {
        val abe = Peer("abe")
        rule.chatWith("zed", abe, "The blue door")
        rule.send("Meet at the red door")
        rule.send("Bring snacks")
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Search")).performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("door")
        rule.until { rule.vm().searchResults.size == 2 }
        rule.onAllNodes(hasText("Meet at the red door") and hasClickAction()).onLast().performClick()
        rule.until { rule.vm().jumpTo == null && rule.vm().searchResults.isEmpty() }
        rule.onNode(androidx.compose.ui.test.hasContentDescription("Record voice message")).assertExists()   // the chat's own field again
    }

    /** B5: what changed while this phone was not connected (a reaction, a read) is caught up when the chat opens. */
    @Test fun reconcileOnOpen() {
        val cat = Peer("cat")
        val conv = rule.chatWith("bob2", cat, "Miss you")
        rule.send("Back on Monday")
        rule.vm().closeChat()
        rule.vm().socket!!.close()   // offline: no frames arrive now
        val mine = cat.run { cat.engine.syncPending() }.first { it.text == "Back on Monday" }
        cat.run { cat.engine.knownConversations.add(conv); cat.engine.react(conv, mine.mid, "🎉"); Api.markRead(conv) }
        rule.onAllNodesWithText("Cat")[0].performClick()
        rule.until { rule.vm().chatMessages.firstOrNull { it.text == "Back on Monday" }?.let { it.reactions.values.contains("🎉") && it.status == "read" } == true }
    }
}
