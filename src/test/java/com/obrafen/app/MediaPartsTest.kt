package com.obrafen.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile

/** A long video trimmed and sent in parts; a voice note that failed, sent again by Retry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaPartsTest {
    private val server = TestServer.server
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)


    /** J51, J53: a 60 s video of 80 MB (over the website's 48 MB) is trimmed with the handles; the kept stretch goes in two
     *  parts. With the server down the first part fails and the rest waits; Retry sends both. */
    @Test fun trimmedVideoGoesInParts() {
        val pia = Peer("pia")
        val conv = rule.chatWith("pete", pia, "Send the match")
        val clip = File(rule.activity.cacheDir, "match.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(80L shl 20) } }
        val src = DataSource.toDataSource(rule.activity, Uri.fromFile(clip))
        ShadowMediaMetadataRetriever.addMetadata(src, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
        ShadowMediaMetadataRetriever.addFrame(src, 0, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888))
        // What the cut copies out of the video (Robolectric's extractor has one stretch of samples).
        val samples = ByteArray(3000) { (it * 7).toByte() }
        ShadowMediaExtractor.addTrack(src, MediaFormat.createVideoFormat("video/avc", 320, 240), samples)
        rule.onNodeWithContentDescription("Attach").performClick()
        rule.press("Photo or video")
        shadowOf(rule.activity).receiveResult(shadowOf(rule.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        rule.waitForText("It is split into 2 parts")
        rule.waitForText("0:00 – 1:00")
        // The end handle (right edge) dragged to about 0:36.
        rule.onNodeWithContentDescription("Trim").performTouchInput { swipe(Offset(width - 12f, centerY), Offset(width * 0.6f, centerY), 400) }
        rule.until { rule.vm().mediaDraft?.trimmed() == true }
        assertTrue(rule.vm().mediaDraft!!.trimEnd in 20_000L..50_000L)
        server.down = true
        try {
            rule.onAllNodes(hasContentDescription("Send")).onLast().performClick()
            rule.waitForText("Not sent", 60_000)
        } finally { server.down = false }
        assertEquals(listOf("Video part 1/2"), rule.vm().pendingSends.map { it.label })
        rule.press("Retry")
        rule.until(60_000) { rule.vm().chatMessages.count { it.media?.isVideo() == true && it.serverId != null } == 2 }
        rule.until { rule.vm().pendingSends.isEmpty() }

        val got = pia.run {
            pia.engine.syncPending()
            pia.engine.store.history(conv).filter { it.media != null }
        }
        assertEquals(listOf("Part 1/2", "Part 2/2"), got.map { it.text })
        assertEquals(listOf("match-part1.mp4", "match-part2.mp4"), got.map { it.media!!.name })
        assertTrue(pia.run { MediaTransfer.download(got[1].media!!.url, got[1].media!!.key) }.contentEquals(samples))
    }

    /** J55: a voice note sent while the server is down stays with Retry; Retry sends it once the server is back. */
    @Test fun failedVoiceNoteSentByRetry() {
        val rex = Peer("rex")
        rule.chatWith("rita", rex, "Call me back")
        val audio = ByteArray(2400) { (it % 97).toByte() }
        server.down = true
        try {
            rule.runOnUiThread { rule.vm().sendVoice(Recorded(audio, 1_500), null) }
            rule.waitForText("Not sent", 30_000)
            rule.waitForText("Could not send the voice message. Check your connection.")
        } finally { server.down = false }
        rule.press("Retry")
        rule.until(30_000) { rule.vm().chatMessages.any { it.type == "voice" && it.serverId != null } }
        rule.until { rule.vm().pendingSends.isEmpty() }

        val got = rex.run { rex.engine.syncPending() }.single { it.type == "voice" }
        assertEquals(1_500L, got.media!!.durationMs)
        assertTrue(rex.run { MediaTransfer.download(got.media!!.url, got.media!!.key, legacyIv = got.media!!.iv) }.contentEquals(audio))
    }
}
