package com.obrafen.app

import android.app.NotificationManager
import android.media.AudioManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 1:1 calls between the app and a second phone (J71, J105 to J109, E10, E14). */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private val phones = ArrayList<PeerPhone>()
    @After fun hangUp() = phones.forEach { it.socket.close() }

    /** The other person's phone: the app's own CallManager with the peer's keys, signalling over the peer's own socket. */
    private inner class PeerPhone(peer: Peer) {
        val ended = ArrayList<String>()
        private var up = false
        /** While set, the TURN config waits for it; [turns] counts the configs fetched and [sessions] the sessions made. */
        var turnGate: CompletableDeferred<Unit>? = null
        var turns = 0
        var sessions = 0
        val socket: RealtimeSocket = RealtimeSocket(rule.vm().viewModelScope, { peer.token },
            { type, p -> if (type.startsWith("call_")) calls.onFrame(type, p) { rule.vm().me!!.displayName to "" } }, { up = true })
        val calls: CallManager = CallManager(
            peer.id, { peer.engine.identity }, { peer.engine.deviceId },
            identityOf = { u, d -> peer.run { peer.engine.identityOf(u, d) } },
            send = { type, to, p -> socket.send(type, p.put("toUserId", to)) },
            rtc = { video, turn, events -> sessions++; WebRtcSession(rule.activity.application, video, turn, events) },
            turn = { turnGate?.await(); peer.run { TurnConfig.fetch() }.also { turns++ } },
            scope = rule.vm().viewModelScope,
        )

        init {
            calls.onEnded = { _, reason, _, _ -> ended += reason }
            phones += this
            socket.open()
            rule.until { up && synchronized(server.state) { server.state.hub.isOnline(peer.engine.deviceId) } }   // the server has it too
        }
    }

    private val vm get() = rule.vm()
    /** A call screen button: the round above its label. */
    private fun round(label: String) = rule.onNode(hasText(label)).performTouchInput { click(Offset(centerX, -24.dp.toPx())) }
    private fun both(state: CallState, phone: PeerPhone) = try {
        rule.until { vm.calls?.state == state && phone.calls.state == state }
    } catch (e: Throwable) {
        throw AssertionError("app ${vm.calls?.state} (${vm.calls?.endReason}), peer ${phone.calls.state} (${phone.ended}), not $state", e)
    }

    /** J71 from the chat's header, J106, J107 ring and accept, J108 mute, speaker and end, J109, E14. */
    @Test fun voiceCallFromChatConnectsAndEnds() {
        val cato = Peer("cato")
        rule.chatWith("cleo", cato, "Ring me")
        val phone = PeerPhone(cato)

        // With the microphone refused no call starts; allowed, it rings.
        rule.onNodeWithContentDescription("Voice call").performClick()
        assertEquals(CallState.Idle, vm.calls!!.state)
        rule.answerPermissions(false)
        rule.waitForIdle()
        assertEquals(CallState.Idle, vm.calls!!.state)
        rule.onNodeWithContentDescription("Voice call").performClick()
        rule.answerPermissions(true)
        rule.until { phone.calls.state == CallState.RingingIn }
        rule.waitForText("Ringing…")
        assertEquals("Cleo", phone.calls.info!!.peerName)

        phone.calls.accept()
        both(CallState.Active, phone)
        rule.waitForText("0:0")
        val service = shadowOf(rule.activity.application).nextStartedService
        assertEquals(CallService::class.java.name, service.component!!.className)

        round("Mute")
        rule.until { vm.calls!!.muted }
        round("Speaker")
        rule.until { vm.calls!!.speaker }
        val audio = rule.activity.getSystemService(AudioManager::class.java)!!
        @Suppress("DEPRECATION") assertTrue(audio.isSpeakerphoneOn)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)

        round("End")
        both(CallState.Idle, phone)
        rule.until { phone.ended == listOf("Call ended") }
        rule.waitForText("Voice call · 0:0")
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    /** J107 decline, then accept, on the call screen, then J71 a video call from contact info with J108 camera and flip; the peer ends it. */
    @Test fun declineThenVideoCallFromContactInfo() {
        val cruz = Peer("cruz")
        rule.chatWith("cyra", cruz, "Video?")
        val phone = PeerPhone(cruz)

        phone.calls.startCall(vm.profileId, "Cyra", null, video = true)
        rule.waitForText("Incoming video call")
        round("Decline")
        rule.until { phone.ended == listOf("Declined") }
        rule.waitForText("Video call · Declined")

        // J107 accept: the app asks for the microphone and the camera first.
        phone.calls.startCall(vm.profileId, "Cyra", null, video = true)
        rule.waitForText("Incoming video call")
        round("Accept")
        assertEquals(CallState.RingingIn, vm.calls!!.state)
        rule.answerPermissions(true)
        both(CallState.Active, phone)
        phone.calls.hangup()
        both(CallState.Idle, phone)

        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
        rule.until { vm.banner == null }
        rule.onAllNodesWithText("Cruz").onLast().performClick()
        rule.waitForText("Contact info")
        rule.onNode(hasText("Video call") and hasClickAction()).performClick()
        rule.until { phone.calls.state == CallState.RingingIn && phone.calls.info!!.video }
        phone.calls.accept()
        both(CallState.Active, phone)
        round("Camera")
        rule.until { !vm.calls!!.cameraOn }
        round("Flip")
        phone.calls.hangup()
        both(CallState.Idle, phone)
        rule.waitForText("Call ended")
    }

    /** J106, J107: a call that ends while a phone still fetches its TURN config makes no session there, and no offer or answer. */
    @Test fun endedWhileTurnIsFetched() {
        val cole = Peer("cole")
        rule.chatWith("coda", cole, "Quick one")
        val phone = PeerPhone(cole)
        phone.turnGate = CompletableDeferred()
        phone.calls.startCall(vm.profileId, "Coda", null, video = false)
        phone.calls.hangup()
        phone.turnGate!!.complete(Unit)
        rule.until { phone.turns == 1 }
        rule.waitForIdle()
        assertEquals(0, phone.sessions)
        assertEquals(CallState.Idle, vm.calls!!.state)

        phone.turnGate = CompletableDeferred()
        vm.calls!!.startCall(cole.id, "Cole", null, video = false)
        rule.until { phone.calls.state == CallState.RingingIn }
        phone.calls.accept()
        vm.calls!!.hangup()
        rule.until { phone.calls.state == CallState.Idle }
        phone.turnGate!!.complete(Unit)
        rule.until { phone.turns == 2 }
        rule.waitForIdle()
        assertEquals(0, phone.sessions)
    }

    /** J109 a missed call, E10 its ringing notification, J105 the calls tab and calling back someone busy. */
    @Test fun missedCallLogAndCallBackBusy() {
        val cody = Peer("cody")
        rule.chatWith("coby", cody, "Missed you")
        val phone = PeerPhone(cody)
        shadowOf(rule.activity.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)

        phone.calls.startCall(vm.profileId, "Coby", null, video = false)
        rule.waitForText("Incoming call")
        val nm = rule.activity.getSystemService(NotificationManager::class.java)!!
        val ring = shadowOf(nm).allNotifications.single { it.channelId == Notifier.CH_CALLS }
        assertEquals(vm.calls!!.info!!.callId, shadowOf(ring.fullScreenIntent).savedIntent.getStringExtra("incoming_call"))
        // Opening it brings the messenger up over a lock screen.
        val ticks = vm.inviteTick
        MainActivity::class.java.getDeclaredMethod("onNewIntent", android.content.Intent::class.java).apply { isAccessible = true }
            .invoke(rule.activity, shadowOf(ring.fullScreenIntent).savedIntent)
        assertTrue(shadowOf(rule.activity).showWhenLocked && vm.inviteTick == ticks + 1)
        phone.calls.hangup()
        rule.until { vm.calls!!.state == CallState.Idle }
        rule.waitForText("Missed voice call")
        assertTrue(shadowOf(nm).allNotifications.none { it.channelId == Notifier.CH_CALLS })

        // The peer is on another call when the app calls back from the calls tab.
        val cyd = Peer("cydo")
        phone.calls.startCall(cyd.id, "Cydo", null, video = false)
        rule.until { phone.calls.state == CallState.Calling }
        vm.closeChat()
        rule.onNode(hasText("Calls") and hasClickAction()).performClick()
        rule.waitForText("\u2199 Missed voice call")
        rule.onNode(hasClickAction() and hasAnyAncestor(hasClickAction() and hasAnyDescendant(hasText("\u2199 Missed voice call", substring = true))), useUnmergedTree = true).performClick()
        assertEquals(CallState.Idle, vm.calls!!.state)
        rule.answerPermissions(true)
        rule.until { vm.calls!!.endReason == "Busy" }
        rule.until { vm.callLog.size == 2 }
        rule.waitForText("Voice call · Busy")
    }
}
