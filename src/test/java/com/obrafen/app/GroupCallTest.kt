package com.obrafen.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J110: group calls between the app and other members' phones, through the stub server's hub. */
@RunWith(RobolectricTestRunner::class)
class GroupCallTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private val phones = ArrayList<CallPhone>()
    @After fun hangUp() {
        phones.forEach { it.socket.close() }
        synchronized(server.state) { server.state.groupCallLimit = 8 }
    }

    /** Another member's phone: the app's own GroupCallManager with the peer's keys, over the peer's own socket. */
    private inner class CallPhone(peer: Peer) {
        private var up = false
        private val turn = peer.run { TurnConfig.fetch() }
        val socket: RealtimeSocket = RealtimeSocket(vm.viewModelScope, { peer.token }, { type, p ->
            when (type) { "gcall_state" -> gc.onState(p); "gcall_full" -> gc.onFull(p); "gcall_signal" -> gc.onSignal(p) }
        }, { up = true })
        val gc = GroupCallManager(vm.viewModelScope, peer.id, { peer.engine.deviceId },
            send = { f -> socket.send(f.getString("type"), f.getJSONObject("payload")) },
            fetchTurn = { turn },
            newRtc = { video, t, events -> GroupRtc(rule.activity.application, video, t, events) },
            announce = { gid, callId, key, video -> peer.run { peer.groups.announceCall(gid, callId, key, video) } },
            fetchKeys = { gid -> peer.run { peer.groups.receive(gid) } })

        init {
            peer.groups.onCallKey = { g, c, k, v -> gc.onKey(g, c, k, v) }
            phones += this
            socket.open()
            rule.until { up }
        }
    }

    private val vm get() = rule.vm()
    private fun round(label: String) = rule.onNode(hasText(label)).performTouchInput { click(Offset(centerX, -24.dp.toPx())) }

    /** I sign in, befriend [peers] and make a group of us; its id. */
    private fun groupWith(me: String, vararg peers: Peer): Int {
        rule.signIn(me)
        peers.forEach { rule.befriend(it) }
        vm.createGroup("Band", peers.map { it.name })
        rule.until { vm.groupOpen != null }
        rule.waitForText("${peers.size + 1} members")
        return vm.groupOpen!!
    }

    private fun inCall(gid: Int) = synchronized(server.state) { server.state.groupCalls[gid]?.participants?.size ?: 0 }
    /** The call's key is posted to the group after the call starts; these phones read it only when they join. */
    private fun keyPosted(gid: Int) = synchronized(server.state) { server.state.groups[gid]!!.messages.any { it.kind == "callkey" } }

    /** I start a voice call from the group's header; a member joins with the key sent to the group, and both
     *  connect. I mute and leave; the member's call goes on (my banner offers to join it) until they leave too. */
    @Test fun startJoinConnectLeave() {
        val otto = Peer("otto")
        val gid = groupWith("nova", otto)
        val phone = CallPhone(otto)

        rule.onNodeWithContentDescription("Voice call").performClick()
        assertNull(vm.groupCalls!!.joined)   // the microphone is asked for first
        rule.answerPermissions(true)
        rule.waitForText("Waiting for others to join")
        rule.until { phone.gc.available[gid] != null && inCall(gid) == 1 && keyPosted(gid) }
        phone.gc.join(gid)
        rule.until { phone.gc.connected.size == 1 && vm.groupCalls!!.connected.size == 1 }
        rule.waitForText("2 in the call")
        rule.waitForText("Otto")
        round("Mute")
        rule.until { vm.groupCalls!!.muted }

        round("Leave")
        rule.until { vm.groupCalls!!.joined == null && phone.gc.members.size == 1 && phone.gc.connected.isEmpty() }
        rule.waitForText("Voice call · 1 in the call")
        phone.gc.leave()
        rule.until { vm.groupCalls!!.available.isEmpty() && inCall(gid) == 0 }
        assertNull(synchronized(server.state) { server.state.groupCalls[gid] })
    }

    /** Two members are in a call that takes two; my "Join" on its banner is refused and I am told why. */
    @Test fun fullCallRefused() {
        synchronized(server.state) { server.state.groupCallLimit = 2 }
        val pia = Peer("pia")
        val quin = Peer("quin")
        val gid = groupWith("ravi", pia, quin)
        val first = CallPhone(pia)
        val second = CallPhone(quin)

        first.gc.start(gid, video = false)
        rule.waitForText("Voice call · 1 in the call")
        rule.until { second.gc.available[gid] != null && keyPosted(gid) }
        second.gc.join(gid)
        rule.until { first.gc.connected.size == 1 && second.gc.connected.size == 1 }
        rule.waitForText("Voice call · 2 in the call")

        rule.onNode(hasText("Join")).performClick()
        assertNull(vm.groupCalls!!.joined)   // the microphone is asked for first
        rule.answerPermissions(true)
        rule.waitForText("This call is full (2 people).", 60_000)
        rule.until { vm.groupCalls!!.joined == null }
        assertEquals(2, inCall(gid))
    }
}
