/*
 * Tests photo, file, video and forwarding flows in 1:1 chats under Robolectric with native
 * graphics. This phone's UI and view model (rule.vm()) do the sending, while each Peer runs its
 * own engine against the shared stub server to receive messages, download them and compare bytes.
 * FreshApplication has order 0, so it applies before the compose rule (order 1) launches
 * MainActivity. Each test first opens a chat with a peer through chatWith. Sends finish
 * asynchronously, so the tests poll view-model state with rule.until rather than asserting at
 * once. Files are written to the activity's cache dir, and videos get shadow duration and frame
 * metadata for their data source before they are picked.
 */
package com.obrafen.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayInputStream
import java.io.File

/** Photos, files and forwarding in 1:1 chats, between this phone and other people's own engines. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    private val server = TestServer.server
    /**
     * Order 0 makes this the outer rule, so it takes effect before the activity rule below starts
     * the activity.
     */
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)



    /** J51, J52, J54, J66: a photo drawn on, in HD with a caption, an album, a view-once video and a document go to Milo, who opens them;
     *  a picture over the size limit is refused, its bubble offers Retry, and Cancel takes it away. */
    @Test fun photoDocumentAndTooBig() {
        val milo = Peer("milo")
        // The returned conversation id is later used to read Milo's own history of this chat.
        val conv = rule.chatWith("mara", milo, "Hi Mara")
        val dir = rule.activity.cacheDir
        rule.pick("Photo or video", File(dir, "lake.jpg").apply { writeBytes(jpeg(Color.BLUE)) })
        // "View once" appears only in the media preview, so waiting for it shows the preview is
        // open before Draw is tapped.
        rule.waitForText("View once")
        rule.onNodeWithContentDescription("Draw").performClick()
        rule.waitForText("Undo")
        // A horizontal stroke across the middle, from 20% to 80% of the width, crosses the centre
        // column that the pixel check further down scans.
        rule.onRoot().performTouchInput { swipe(Offset(width * 0.2f, centerY), Offset(width * 0.8f, centerY), 300) }
        rule.press("Done")
        rule.press("HD")
        // The last text field is the caption, which Milo's copy must carry as "The lake".
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("The lake")
        rule.onAllNodes(hasContentDescription("Send")).onLast().performClick()
        rule.until(60_000) { rule.vm().chatMessages.any { it.media?.isImage() == true && it.serverId != null } }
        val doc = "%PDF-1.4 the plan".toByteArray()
        rule.pick("Document", File(dir, "plan.pdf").apply { writeBytes(doc) })
        rule.until(60_000) { rule.vm().chatMessages.any { it.media?.name == "plan.pdf" && it.serverId != null } }
        // Two files, a0.jpg red and a1.jpg green, are handed over in one pick and spread into the
        // vararg.
        rule.pick("Photo or video", *listOf(Color.RED, Color.GREEN).mapIndexed { i, c -> File(dir, "a$i.jpg").apply { writeBytes(jpeg(c)) } }.toTypedArray())
        rule.waitForText("2 photos and videos")
        rule.press("Send 2")
        // Each album item is its own message, so two server-confirmed album messages are expected
        // here; on Milo's side they must group into one album of 2.
        rule.until(60_000) { rule.vm().chatMessages.count { it.album != null && it.serverId != null } == 2 }
        val clip = File(dir, "clip.mp4").apply { writeBytes(ByteArray(5000) { it.toByte() }) }
        val src = DataSource.toDataSource(rule.activity, Uri.fromFile(clip))
        // The clip's bytes are not real video, so the shadow retriever supplies a 4000 ms length
        // and a 320x240 frame at time 0 for the preview and thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addFrame(src, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        rule.pick("Photo or video", clip)
        rule.tap("View once")
        rule.onAllNodes(hasContentDescription("Send")).onLast().performClick()
        rule.until(60_000) { rule.vm().chatMessages.any { it.viewOnce && it.serverId != null } }
        // An empty queue means nothing is still uploading when Milo syncs.
        rule.until { rule.vm().pendingSends.isEmpty() }

        val (photo, file) = milo.run {
            milo.engine.syncPending()
            val all = milo.engine.store.history(conv).filter { it.media != null }
            // Grouping by album id must give exactly one group of two.
            assertEquals(listOf(2), all.filter { it.album != null }.groupBy { it.album }.values.map { it.size })
            val video = all.single { it.media!!.isVideo() }
            assertTrue(video.viewOnce && video.media!!.thumbUrl != null)
            // Milo marks the view-once video opened, which this phone later shows as "Opened".
            milo.engine.openedViewOnce(video)
            // Leaving out album items and the video leaves just the captioned photo and the PDF.
            val got = all.filter { it.album == null && !it.media!!.isVideo() }
            val p = got.single { it.media!!.isImage() }
            val f = got.single { it.media!!.name == "plan.pdf" }
            // The Triple carries both messages' downloads out of Milo's block, and the let below
            // turns it into the photo bytes and the file bytes.
            Triple(p, MediaTransfer.download(p.media!!.url, p.media!!.key), MediaTransfer.download(f.media!!.url, f.media!!.key))
        }.let { (p, pb, fb) -> assertEquals("The lake", p.text); assertTrue(p.media!!.hd); pb to fb }
        assertTrue(file.contentEquals(doc))
        rule.waitForText("Opened")   // the view-once video, opened there
        val b = BitmapFactory.decodeByteArray(photo, 0, photo.size)
        // The photo was pure blue, so a pixel in the centre column with red above 150 and blue
        // below 120 can only come from the drawn stroke.
        assertTrue("the drawing shows", (0 until b.height).any { y -> b.getPixel(b.width / 2, y).let { Color.red(it) > 150 && Color.blue(it) < 120 } })

        // 41 writes of 1 MiB give 41 MiB, one past the 40 MB limit named in the refusal text.
        val big = File(dir, "big.jpg").apply { outputStream().use { o -> val z = ByteArray(1 shl 20); repeat(41) { o.write(z) } } }
        rule.pick("Photo or video", big)
        rule.waitForText("View once")
        rule.onAllNodes(hasContentDescription("Send")).onLast().performClick()
        rule.waitForText("This file is too big (40 MB at most).", 60_000)
        rule.waitForText("Retry")
        // Cancel takes the refused send off the queue, which the next line waits for.
        rule.press("Cancel")
        rule.until { rule.vm().pendingSends.isEmpty() }
    }

    /** J67, J66, J73: Maud's photo opens and is saved, her video opens in the player, her file opens in another app; the view-once
     *  photo blocks screenshots and is gone once closed; "Media, links and docs" lists them. */
    @Test fun viewSaveOpenAndShared() {
        val maud = Peer("maud")
        val conv = rule.chatWith("mina", maud, "Hi Mina")
        // Maud's sends are addressed to this id.
        val me = rule.vm().me!!.id
        // prepare yields the jpeg, thumb, w and h passed to each image sendFile below.
        val p = ImageTools.prepare(jpeg(Color.GREEN))
        val txt = "bring boots".toByteArray()
        maud.run {
            maud.engine.sendFile(conv, me, ByteArrayInputStream(p.jpeg), p.jpeg.size.toLong(), "pond.jpg", "image/jpeg", "The pond", p.thumb, p.w, p.h)
            maud.engine.sendFile(conv, me, ByteArrayInputStream(txt), txt.size.toLong(), "list.txt", "text/plain")
            maud.engine.sendFile(conv, me, ByteArrayInputStream(p.jpeg), p.jpeg.size.toLong(), "secret.jpg", "image/jpeg", "", p.thumb, p.w, p.h, viewOnce = true)
            // The bytes are text, but the video/mp4 type makes the chat treat it as a video, which
            // is all the player check below needs.
            maud.engine.sendFile(conv, me, ByteArrayInputStream(txt), txt.size.toLong(), "run.mp4", "video/mp4", "The run")
            // This link is what the shared-media screen later counts under "Links  1".
            maud.engine.sendText(conv, me, "See https://example.com/trail")
        }
        // Four media messages are expected; the text-only link message is not counted.
        rule.until(60_000) { rule.vm().chatMessages.count { it.media != null } == 4 }
        // Bubbles are labelled with a kind emoji plus caption; scrolling first brings the bubble
        // on screen before the click.
        rule.scrollToText("🎥 The run"); rule.onNodeWithText("🎥 The run").performClick()
        rule.until { rule.vm().viewing?.media?.isVideo() == true }   // the sealed player, as far as Robolectric plays
        rule.onNodeWithContentDescription("Close").performClick()
        rule.until { rule.vm().viewing == null }

        // The fake provider registered under "media" records each saved file as a name and stream
        // pair, read back below.
        val store = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        rule.scrollToText("📷 The pond"); rule.onNodeWithText("📷 The pond").performClick()
        rule.until { rule.vm().viewing?.media?.name == "pond.jpg" }
        rule.press("Save")
        rule.until(30_000) { rule.vm().notice == "Saved to this phone" }
        assertEquals("pond.jpg", store.files.single().first)
        assertEquals(p.jpeg.size, store.files.single().second.readBytes().size)
        rule.onNodeWithContentDescription("Close").performClick()

        rule.scrollToText("📎 list.txt"); rule.onNodeWithText("📎 list.txt").performClick()
        // Peeking waits for the started activity without taking it off the queue; the next line
        // then takes it.
        rule.until(30_000) { shadowOf(rule.activity.application).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the viewing intent, whose type must be the MIME type Maud sent.
        assertEquals("text/plain", (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.type)

        // The view-once photo has no caption, so its bubble reads "📷 Photo".
        rule.scrollToText("📷 Photo"); rule.onNodeWithText("📷 Photo").performClick()
        rule.until { rule.vm().viewing?.viewOnce == true }
        // FLAG_SECURE must be set on the window while the view-once photo shows, and cleared once
        // it closes.
        rule.until { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        rule.onNodeWithContentDescription("Close").performClick()
        rule.until { rule.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0 }
        // After closing, the message stays marked view-once and opened but no longer holds its
        // media.
        rule.until(30_000) { rule.vm().chatMessages.any { it.viewOnce && it.viewOnceOpened && it.media == null } }
        rule.waitForText("Opened")

        rule.onAllNodesWithText("Maud").onLast().performClick()
        rule.press("Media, links and docs")
        // Media counts the pond photo and the run video; the opened view-once photo has lost its
        // media, and list.txt is counted under Docs.
        rule.waitForText("Media  2")
        rule.press("Docs  1")
        rule.waitForText("list.txt")
        rule.press("Links  1")
        rule.waitForText("example.com")
    }

    /** J49: a photo from Moby forwarded to two friends at once; both of them receive it. */
    @Test fun forwardToTwo() {
        val moby = Peer("moby")
        val muse = Peer("muse")
        val conv = rule.chatWith("mort", moby, "Hi Mort")
        val me = rule.vm().me!!.id
        muse.run { Api.sendFriendRequest("mort") }
        moby.run { Api.sendFriendRequest("mort") }
        // Both requests must arrive before answering; a snapshot of incoming is iterated so
        // answering does not change the list being walked.
        rule.until { rule.vm().incoming.size == 2 }
        rule.vm().incoming.toList().forEach { rule.vm().answerRequest(it, "accept") }
        rule.until { rule.vm().friends.size == 2 }
        val p = ImageTools.prepare(jpeg(Color.RED))
        moby.run { moby.engine.sendFile(conv, me, ByteArrayInputStream(p.jpeg), p.jpeg.size.toLong(), "hill.jpg", "image/jpeg", "The hill", p.thumb, p.w, p.h) }
        rule.waitForText("📷 The hill")
        rule.hold("📷 The hill")
        rule.press("Forward")
        rule.onAllNodesWithText("Muse").onLast().performClick()
        rule.onAllNodesWithText("Moby").onLast().performClick()
        rule.press("Forward to 2")
        rule.until(60_000) { rule.vm().notice == "Forwarded to 2 chats" }
        // Each peer checks that it received the forward on its own engine.
        for (peer in listOf(muse, moby)) peer.run {
            peer.engine.syncPending()
            val convs = Api.conversations()
            // Every conversation is searched, since the forward may land in a chat the peer has
            // not opened. Requiring from == me leaves out Moby's original, so exactly one copy per
            // peer is expected.
            val got = convs.flatMap { peer.engine.store.history(it.id) }.filter { it.from == me && it.media?.name == "hill.jpg" }
            assertEquals(1, got.size)
            assertTrue(MediaTransfer.download(got[0].media!!.url, got[0].media!!.key).contentEquals(p.jpeg))
        }
    }

    /** E13, J53: a long upload runs under the foreground service; its Cancel stops it, Retry sends it again. */
    @Test fun cancelFromNotificationThenRetry() {
        val mona = Peer("mona")
        val conv = rule.chatWith("mick", mona, "Hi Mick")
        // 16 MiB keeps the upload running long enough for the service's Cancel to reach it.
        val data = ByteArray(16 shl 20) { it.toByte() }
        rule.pick("Document", File(rule.activity.cacheDir, "map.bin").apply { writeBytes(data) })
        rule.until { rule.vm().pendingSends.isNotEmpty() }
        val app = shadowOf(rule.activity.application)
        // Drains the started services and checks that TransferService is among them.
        assertTrue(generateSequence { app.nextStartedService }.any { it.component?.className == TransferService::class.java.name })
        // A separate TransferService instance gets the "cancel" action through startCommand, as a
        // tap on the notification's Cancel would deliver it.
        Robolectric.buildService(TransferService::class.java, Intent().setAction("cancel")).create().startCommand(0, 1)
        rule.waitForText("Not sent", 30_000)
        // A user's cancel leaves the send as "Not sent" with Retry, without setting chatError.
        assertEquals(null, rule.vm().chatError)   // what they chose is no error
        rule.press("Retry")
        rule.until(60_000) { rule.vm().chatMessages.any { it.media?.name == "map.bin" && it.serverId != null } }
        val got = mona.run { mona.engine.syncPending(); mona.engine.store.history(conv).single { it.media != null }.media!! }
        // A 64 MiB cap, four times the 16 MiB payload, is passed so the whole file can be
        // downloaded and compared.
        assertTrue(mona.run { MediaTransfer.download(got.url, got.key, maxBytes = 64L shl 20) }.contentEquals(data))
    }
}
