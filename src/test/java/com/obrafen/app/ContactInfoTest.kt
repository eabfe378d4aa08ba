/*
 * Robolectric tests that drive MainActivity's contact-info screen for a 1:1 chat against the
 * shared stub server. They check both what the UI shows and what lands in server.state. Each test
 * sets up a chat with a Peer through the rule's helpers, opens the screen with openInfo, then taps
 * through it. It waits on view-model fields and reads server state only inside
 * synchronized(server.state), because the server writes that state from its own threads.
 */
package com.obrafen.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import com.obrafen.stub.areFriends
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The contact-info screen of a 1:1 chat and what it does (J70, J72, J74 to J78, J69, J35, J46). */
@RunWith(RobolectricTestRunner::class)
class ContactInfoTest {
    private val server = TestServer.server

    /**
     * Order 0 makes this the outer rule, so it wraps the activity rule declared next.
     */
    @get:Rule(order = 0) val fresh = FreshApplication()
    /**
     * Effects run on the main looper, as in the app, so the rule.until polls see the view model
     * change between UI steps.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** From the open chat: its header opens contact info. */
    private fun openInfo(peer: Peer) {
        // Waits for the view model's banner to clear before tapping the header.
        rule.until { rule.vm().banner == null }
        // The header shows the name with a capital first letter ("ema" becomes "Ema"); the last
        // matching node is the one tapped.
        rule.onAllNodesWithText(peer.name.replaceFirstChar { it.uppercase() }).onLast().performClick()
        rule.waitForText("Contact info")
    }

    /** J70, J72, J46, J75, J74: copy the name, the starred list, export as a text file, clear here. */
    @Test fun copyStarredExportAndClear() {
        val ema = Peer("ema")
        val conv = rule.chatWith("ron", ema, "Hi Ron")
        rule.send("Hello Ema")
        rule.hold("Hi Ron")
        rule.tap("Star")
        rule.until { rule.vm().chatMessages.any { it.starred } }
        openInfo(ema)

        rule.tap("Copy name")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the username with "@" in front.
        assertEquals("@ema", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("@ema copied", ShadowToast.getTextOfLatestToast())

        rule.tap("Starred messages")
        rule.waitForText("Hi Ron")
        // Opening a starred entry leaves contact info, which the next line waits for.
        rule.onAllNodesWithText("Hi Ron").onLast().performClick()   // the entry jumps back into the chat
        rule.until { !rule.vm().contactInfo }

        openInfo(ema)
        rule.tap("Export chat")
        var chooser: Intent? = null
        val app = rule.activity.application
        // The chooser starts asynchronously, so this polls; nextStartedActivity hands back each
        // started intent once, which is why it is kept in chooser.
        rule.until { chooser = shadowOf(app).nextStartedActivity; chooser != null }
        // The chooser carries the real send intent in EXTRA_INTENT, and that intent carries the
        // exported file's Uri in EXTRA_STREAM.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val text = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        // The whole export text is the failure message, so a mismatch shows what was written.
        assertTrue(text, text.contains("Chat with Ema") && text.contains("Ema: Hi Ron") && text.contains("You: Hello Ema"))

        rule.tap("Clear chat on this phone")
        rule.tap("CLEAR")
        rule.until { rule.vm().chatMessages.isEmpty() && !rule.vm().contactInfo }
        // Clearing stays on this phone, but the server records clearedUpTo under this profile's
        // id.
        assertTrue(synchronized(server.state) { server.state.chats[conv]!!.clearedUpTo[rule.vm().profileId] } != null)
    }

    /** J77, J76: a report with its reason reaches the server; blocking closes the chat and holds on the server. */
    @Test fun reportThenBlock() {
        val bix = Peer("bix")
        rule.chatWith("ada", bix, "Buy my stuff")
        openInfo(bix)
        rule.tap("Report")
        rule.waitForText("What is wrong?")
        rule.tap("Spam")
        rule.onNode(hasText("Tell us more (optional)")).performTextInput("Adverts all day")
        rule.tap("Send report")
        rule.waitForText("Thank you. We will look at your report.")
        val r = synchronized(server.state) { server.state.reports.single { it.username == "bix" } }
        // Reason, details and reporter are compared as one list, so a single assert covers all
        // three.
        assertEquals(listOf("Spam", "Adverts all day", rule.vm().profileId), listOf(r.reason, r.details, r.reporterId))
        rule.tap("Close")

        rule.tap("Block")
        rule.tap("BLOCK")
        rule.until { rule.vm().openConversation == null }
        // Blocks are stored as (blocker, blocked) pairs.
        assertTrue(synchronized(server.state) { (rule.vm().profileId to bix.id) in server.state.blocks })
        rule.until { rule.vm().peopleMessage == "Bix is blocked. You can unblock them in Settings > Blocked people." }
    }

    /** J69, J78: both phones show the same safety number; a changed key is accepted there; then unfriend. */
    @Test fun safetyNumberAndUnfriend() {
        val dru = Peer("dru")
        rule.chatWith("coy", dru, "Friends?")
        // Dru sends coy a friend request, which the app then accepts from its incoming list.
        dru.run { Api.sendFriendRequest("coy") }
        rule.until { rule.vm().incoming.isNotEmpty() }
        rule.vm().answerRequest(rule.vm().incoming.single(), "accept")
        rule.until { rule.vm().friends.any { it.id == dru.id } }

        openInfo(dru)
        rule.tap("Safety number")
        rule.until { rule.vm().safetyNumber != null }
        val mine = rule.vm().safetyNumber!!
        // Dru's engine, computing the number for my profile, must give the same string this phone
        // shows.
        assertEquals(dru.run { dru.engine.safetyNumber(rule.vm().profileId) }, mine)
        rule.waitForText(mine)
        rule.tap("Close")
        rule.until { rule.vm().safetyNumber == null }

        // Sets the changed-key state directly, instead of producing it through a real send.
        rule.vm().changedKey = dru.id to dru.engine.deviceId   // as a send that met their new key leaves it
        openInfo(dru)
        rule.tap("Safety number")
        rule.tap("Accept new key")
        // Accepting clears the pending change and closes the safety-number dialog.
        rule.until { rule.vm().changedKey == null && rule.vm().safetyNumber == null }
        // The next send pins their key again; a key after it is a new change, not an accepted one.
        rule.runOnUiThread { rule.vm().sendText("Still you?", null) }
        // A serverId means the send reached the server, so the key has been pinned by then.
        rule.until { rule.vm().chatMessages.any { it.text == "Still you?" && it.serverId != null } }
        val another = org.whispersystems.libsignal.util.KeyHelper.generateIdentityKeyPair().publicKey
        // A freshly generated identity key must not be trusted for sending to Dru's device.
        assertFalse(rule.vm().engine!!.signal.isTrustedIdentity(signalAddress(dru.id, dru.engine.deviceId), another,
            org.whispersystems.libsignal.state.IdentityKeyStore.Direction.SENDING))

        openInfo(dru)
        rule.tap("Remove from friends")
        rule.tap("REMOVE")
        rule.until { rule.vm().openConversation == null }
        rule.until { !synchronized(server.state) { server.state.areFriends(rule.vm().profileId, dru.id) } }
    }

    /** J35: a locked chat leaves the list; its folder opens only when the phone's own lock says yes. */
    @Test fun lockedChatsFolder() {
        val fay = Peer("fay")
        val conv = rule.chatWith("elk", fay, "Secret")
        openInfo(fay)
        rule.tap("Lock chat")
        rule.until { rule.vm().isChatLocked(false, conv) }
        // Locked chats are saved as "c" plus the conversation id; conversation 5 would be "c5".
        assertTrue("c$conv" in LockedChats.load(rule.activity))
        // The first back press leaves contact info; the second, after idle, closes the chat
        // itself.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.until { !rule.vm().contactInfo }
        rule.waitForIdle()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.until { rule.vm().openConversation == null }
        rule.waitForText("Locked chats (1)")
        // While locked, Fay's chat appears nowhere on the list.
        assertEquals(0, rule.onAllNodesWithText("Fay").fetchSemanticsNodes().size)

        var asked = 0
        // The fake device lock counts each time it is asked; a refusal must leave the folder shut.
        rule.vm().setDeviceAuth { _, done -> asked++; done(false) }   // the phone's lock: refused
        rule.tap("Locked chats (1)")
        assertFalse(rule.vm().lockedFolderOpen)
        rule.vm().setDeviceAuth { _, done -> asked++; done(true) }
        rule.tap("Locked chats (1)")
        rule.waitForText("Close locked chats")
        rule.onAllNodesWithText("Fay")[0].performClick()
        rule.until { rule.vm().chatOpen == conv }
        rule.waitForIdle()
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.tap("Close locked chats")
        rule.until { !rule.vm().lockedFolderOpen }
        // Two asks: one refused and one granted. Closing the folder does not ask again.
        assertEquals(2, asked)
    }
}
