/*
 * Tests statuses between this phone and a friend who runs the app's own engine as a Peer, both
 * talking to the shared stub server. Each test first makes the two friends through a server
 * request that is then accepted in the view model. The friend posts or reads statuses inside
 * Peer.run. The test then drives the screen and checks server state under its lock. The checks
 * cover what the Statuses tab shows, which views the server recorded, and what the friend's engine
 * can fetch and decrypt afterwards.
 */
package com.obrafen.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Statuses between this phone and a friend's own engine, through the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StoryTest {
    private val server = TestServer.server

    /**
     * Order 0 resets the view-model factory before the compose rule starts the activity.
     */
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    /** Signs [me] in and makes [peer] a friend; returns my id. */
    private fun friends(me: String, peer: Peer): Int {
        rule.signIn(me)
        // The friend sends the request under their own session, swapped in by Peer.run.
        peer.run { Api.sendFriendRequest(me) }
        rule.until { rule.vm().incoming.isNotEmpty() }
        // single() expects exactly one pending request; accepting it in the view model skips the
        // request screen.
        rule.vm().answerRequest(rule.vm().incoming.single(), "accept")
        rule.until { rule.vm().friends.any { it.id == peer.id } }
        return rule.vm().me!!.id
    }

    private fun press(text: String) = rule.onNode(hasText(text) and hasClickAction()).performClick()
    /**
     * Returns null once the server no longer holds the status, which the delete checks rely on.
     */
    private fun status(id: Int) = synchronized(server.state) { server.state.statuses[id] }
    /**
     * Clicks at fraction x of the root's width, halfway down: 0.8 lands on the right side and 0.1
     * on the left.
     */
    private fun tap(x: Float) = rule.onRoot().performTouchInput { click(Offset(width * x, height * 0.5f)) }

    /** J111, J112, J114, J116: the tab shows mine, then a friend's that plays and moves on by itself;
     *  a text status reaches the friend; deleting it takes it off the server. */
    @Test fun tabPostAndDelete() {
        val sven = Peer("sven")
        val me = friends("stan", sven)
        press("Statuses")
        rule.waitForText("Tap + to add a status update")
        rule.waitForText("When friends post a status, it shows up here.")
        sven.run { sven.engine.postStory("text", "Morning", 2, null) }
        rule.waitForText("Sven")
        val t = rule.texts()
        // texts() lists the screen top to bottom, so these index comparisons check the order My
        // status, then Recent updates, then Sven.
        assertTrue(t.indexOf("My status") < t.indexOf("Recent updates") && t.indexOf("Recent updates") < t.indexOf("Sven"))

        press("Sven")
        rule.waitForText("Morning")
        rule.until(60_000) { rule.vm().storyAuthor == null }   // six seconds, then it closes
        // Opening the friend's status must have added my id to its viewers on the server.
        assertTrue(me in status(rule.vm().storiesOf(sven.id).single().id)!!.viewers)

        press("My status")
        press("Text")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Off to the lake")
        press("Share")
        // The tab's "1 update" label confirms the text status was posted.
        rule.waitForText("1 update")
        val mine = rule.vm().storiesOf(me).single()
        // The friend syncs first so that the new status is among the ones their engine knows.
        val got = sven.run { sven.engine.syncPending(); sven.engine.stories() }
        assertTrue(got.any { it.id == mine.id && it.userId == me && it.text == "Off to the lake" })

        press("My status")
        rule.waitForText("Off to the lake")
        press("Delete")
        rule.waitForText("Tap + to add a status update")
        // The server must have dropped the status itself, not only hidden it in the app.
        assertEquals(null, status(mine.id))
        assertTrue(sven.run { sven.engine.stories() }.none { it.id == mine.id })
    }

    /** J37, J114, J115: a friend's statuses open from the chat list's avatar ring, taps go forward
     *  and back, and the server records each view; mine lists who saw it. */
    @Test fun ringTapsAndSeenBy() {
        val suki = Peer("suki")
        val me = friends("sage", suki)
        val conv = suki.run { Api.createConversation("sage") }
        suki.run { suki.engine.sendText(conv, me, "Look at my status") }
        rule.waitForText("Look at my status")
        val one = suki.run { suki.engine.postStory("text", "One", 1, null) }
        val two = suki.run { suki.engine.postStory("text", "Two", 3, null) }
        // Both statuses have to reach the view model before the ring can open them in order.
        rule.until { rule.vm().storiesOf(suki.id).size == 2 }

        rule.onNode(hasText("S") and hasClickAction() and !hasText("Suki")).performClick()   // the ringed avatar
        rule.waitForText("One")
        // A tap on the right advances to the second status, and the tap on the left below goes
        // back to the first.
        tap(0.8f)
        rule.waitForText("Two")
        tap(0.1f)
        rule.waitForText("One")
        // Each status shown, including the one revisited, must be recorded as viewed by me.
        rule.until { me in status(one.id)!!.viewers && me in status(two.id)!!.viewers }
        rule.vm().closeStories()

        rule.vm().postTextStory("Sage here", 4)
        rule.until { rule.vm().storiesOf(me).isNotEmpty() }
        val mine = rule.vm().storiesOf(me).single()
        // Suki views my status straight through the API, without going through her engine.
        suki.run { Api.viewStatus(mine.id) }
        press("Statuses")
        press("My status")
        rule.waitForText("Sage here")
        rule.until { rule.vm().storyViewers.map { it.displayName } == listOf("Suki") }
        rule.waitForText("1 view")   // the count agrees with the list
        // The number of "Suki" rows already on screen, so that opening the list can be detected as
        // exactly one more.
        val behind = rule.onAllNodesWithText("Suki").fetchSemanticsNodes().size   // the rows under the viewer
        press("Seen by")
        rule.until { rule.onAllNodesWithText("Suki").fetchSemanticsNodes().size == behind + 1 }
    }

    /** J113: a video over 30 seconds is refused; a photo goes up sealed and the friend can open it. */
    @Test fun photoAndLongVideo() {
        val sybil = Peer("sybil")
        val me = friends("sora", sybil)
        val dir = rule.activity.cacheDir
        val video = File(dir, "long.mp4").apply { writeBytes(ByteArray(4096)) }
        // The 45000 ms duration is registered under both the Uri's data source and the plain path,
        // so 45 s is read whichever way the app opens the file, which is above the 30 s limit.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(rule.activity, Uri.fromFile(video)),
            MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "45000")
        val photo = File(dir, "lake.jpg")
        // A small 64×48 JPEG at quality 90 is enough for an image status.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        press("Statuses")

        fun pick(item: String, f: File) {
            press("My status")
            press(item)
            // Takes the picker request the app started and answers it as the system would, with
            // the file's Uri.
            val asked = shadowOf(rule.activity).nextStartedActivityForResult
            shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        }
        pick("Video (up to 30s)", video)
        rule.waitForText("Status videos can be up to 30 seconds.")
        // The refused video must not have created any status of mine on the server.
        assertTrue(synchronized(server.state) { server.state.statuses.values.none { it.userId == me } })

        pick("Photo", photo)
        rule.until(60_000) { rule.vm().storiesOf(me).any { it.kind == "image" } }
        val url = rule.vm().storiesOf(me).single().media!!.url
        // The URL the app holds must match the one the server stored for my only status.
        assertEquals(url, synchronized(server.state) { server.state.statuses.values.single { it.userId == me }.mediaUrl })
        val got = sybil.run { sybil.engine.syncPending(); sybil.engine.stories() }.single { it.userId == me }
        // The friend downloads the media with the key and IV carried in the status; the first two
        // bytes of the result are checked next.
        val bytes = sybil.run { MediaTransfer.download(got.media!!.url, got.media!!.key, legacyIv = got.media!!.iv) }
        assertEquals(0xFF.toByte(), bytes[0]); assertEquals(0xD8.toByte(), bytes[1])   // a JPEG
    }
}
