package com.obrafen.app

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.media.MediaFormat
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** Voice notes, stickers and places in a 1:1 chat, sent from this phone to a second person's own engine. */
@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private fun grant(vararg p: String) = shadowOf(rule.activity.application).grantPermissions(*p)

    /** Holds the mic (the main clock moving past the hold), [ms] of real recording, an optional slide left or
     *  view-once (tapped with a second finger), release. */
    private fun holdMic(ms: Long, slide: Float = 0f, once: Boolean = false) {
        val mic = rule.onNode(hasContentDescription("Record voice message"))
        mic.performTouchInput { down(center) }
        repeat(40) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); rule.mainClock.advanceTimeBy(16) }
        rule.waitForText("Slide left to cancel")
        if (once) rule.onNode(hasText("View once") and hasClickAction()).performTouchInput { down(1, center); up(1) }
        Thread.sleep(ms)
        if (slide != 0f) { mic.performTouchInput { moveBy(androidx.compose.ui.geometry.Offset(slide, 0f)) }; rule.waitForText("Release to cancel") }
        mic.performTouchInput { up() }
        rule.waitForIdle()
    }

    /** J56, J57, J58: a held mic records (the other side is told "recording"), the note goes view-once and opens there;
     *  one slid away is not sent; a view-once note from them plays here and burns. */
    @Test fun recordSendAndPlay() {
        // Robolectric's microphone gives silence, here at the pace of a real one (4096 bytes are 128 ms at 16 kHz);
        // its AAC encoder hands the samples through.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int { Thread.sleep(size / 32L); return size }
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16_384, 16_384) { i, o -> o.put(i) })
        grant(Manifest.permission.RECORD_AUDIO)
        val vick = Peer("vick")
        val conv = rule.chatWith("vale", vick, "Say something")
        val me = rule.vm().me!!.id
        vick.connect()
        rule.until { synchronized(server.state) { server.state.hub.isUserOnline(vick.id) } }
        holdMic(600, once = true)
        rule.until { vick.frames.any { it.optString("type") == "recording" && it.getJSONObject("payload").optBoolean("recording") } }
        rule.until { vick.frames.any { it.optString("type") == "recording" && !it.getJSONObject("payload").optBoolean("recording") } }
        rule.until { rule.vm().chatMessages.any { it.type == "voice" && it.serverId != null } }

        // The other side opens the note, and sends one back.
        Thread.sleep(1000); rule.waitForIdle()
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(2_000, 0) }
        val audio = vick.run {
            val got = vick.engine.syncPending().single { it.type == "voice" && it.viewOnce }
            MediaTransfer.download(got.media!!.url, got.media!!.key, legacyIv = got.media!!.iv)
        }
        assertTrue(audio.size >= 200)
        Thread.sleep(1000); rule.waitForIdle()
        vick.run { vick.engine.sendVoice(conv, me, audio, 1_000, viewOnce = true) }
        rule.until { rule.vm().chatMessages.any { it.type == "voice" && it.from != me } }
        val heard = rule.vm().chatMessages.last { it.type == "voice" && it.from != me }
        rule.onAllNodesWithText("🎤 Voice message").onLast().performClick()   // theirs, the newest bubble
        rule.until { rule.vm().playingMid == heard.mid }
        rule.waitForText("▶ 🎤 Voice message")
        rule.until { rule.vm().chatMessages.any { it.mid == heard.mid && it.viewOnceOpened && it.media == null } }   // heard once, burnt

        // One slid away before letting go is not sent.
        holdMic(300, slide = -600f)
        rule.onNodeWithText("Slide left to cancel").assertDoesNotExist()
        Thread.sleep(500); rule.waitForIdle()
        assertEquals(1, rule.vm().chatMessages.count { it.type == "voice" && it.from == me })
    }

    /** J59, J61: a sticker from the sheet and this phone's place reach the other person. */
    @Test fun stickerAndLocation() {
        val viv = Peer("viv")
        rule.chatWith("vlad", viv, "Where are you")
        rule.sendFirstSticker()
        rule.until { rule.vm().chatMessages.any { it.type == "sticker" && it.serverId != null } }
        rule.until { rule.onAllNodes(hasContentDescription("heart-pals/happy")).fetchSemanticsNodes().isNotEmpty() }

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = rule.activity.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 41.38879; longitude = 2.15899; time = System.currentTimeMillis() })
        rule.onNode(hasContentDescription("Attach")).performClick()
        rule.onNodeWithText("Location").performClick()
        rule.waitForText("Send this location")
        rule.onNodeWithText("Send this location").performClick()
        rule.until { rule.vm().chatMessages.any { it.rich?.contains("location") == true && it.serverId != null } }
        rule.waitForText("Location")

        val got = viv.run { viv.engine.syncPending() }
        assertEquals("heart-pals/happy", got.single { it.type == "sticker" }.text)
        val place = org.json.JSONObject(got.single { it.rich != null }.rich!!)
        assertEquals(41.38879, place.getDouble("lat"), 1e-6)
    }

    /** J60: a GIF found through the server's set goes as a file, and reaches the other person. */
    @Test fun gif() {
        val wade = Peer("wade")
        rule.chatWith("wynn", wade, "Send a gif")
        rule.onNode(hasContentDescription("Attach")).performClick()
        rule.onNodeWithText("GIF").performClick()
        rule.waitForText("Powered by GIPHY")
        rule.until { rule.onAllNodes(hasContentDescription("GIF g1")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasContentDescription("GIF g1")).performClick()
        rule.until { rule.vm().chatMessages.any { it.media?.mime == "image/gif" && it.serverId != null } }
        Thread.sleep(500); rule.waitForIdle()
        val got = wade.run { wade.engine.syncPending() }.single { it.type == "file" }
        assertEquals("image/gif", got.media!!.mime)
        assertEquals(com.obrafen.stub.GifData.bytes["g1"]!!.size.toLong(), got.media!!.size)
    }
}
