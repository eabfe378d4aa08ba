/*
 * Runs one end-to-end-encrypted group call at a time over a mesh in which each device dials every
 * other participant. `start` and `join` both pass through `enter`, which resets per-call state,
 * builds the media engine in a coroutine and then runs the start- or join-specific sending. Server
 * pushes arrive through `onState`, `onSignal`, `onKey` and `onFull`. `onState` tracks every
 * group's live call and dials peers once this device appears in its own call. Peer signals are
 * sealed with the call's key; any signal that arrives before that key is buffered and replayed by
 * `onKey`.
 */
package com.obrafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Group-call orchestrator. Owns the multi-peer [GroupMedia], the self-managed mesh
 * (join -> dial every other participant), the E2EE of its signaling, and the
 * per-group active call state.
 *
 * The media engine and wire calls are injected.
 */
class GroupCallManager(
    private val scope: CoroutineScope,
    private val myId: Int,
    private val deviceId: () -> Int,
    private val send: (JSONObject) -> Boolean,
    private val fetchTurn: suspend () -> TurnConfig,
    private val newRtc: (video: Boolean, TurnConfig, GroupMedia.Events) -> GroupMedia,
    private val announce: suspend (groupId: Int, callId: String, key: ByteArray, video: Boolean) -> Unit,
    private val fetchKeys: suspend (groupId: Int) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Media engine, set while in a call. */
    var rtc: GroupMedia? = null
        // Created inside the `enter` coroutine only after the TURN config is fetched, so it stays
        // null for a while after `joined` is set.
        private set

    /** Per-group active call. */
    var available by mutableStateOf<Map<Int, LiveGroupCall>>(emptyMap())
        private set
    /** The group call I'm in, if any. */
    var joined by mutableStateOf<JoinedCall?>(null)
        private set
    /** Called whenever [joined] changes. */
    var onJoinedChange: ((JoinedCall?) -> Unit)? = null

    // Reset to these defaults by every `enter`.
    var muted by mutableStateOf(false); private set
    var cameraOn by mutableStateOf(true); private set
    var speaker by mutableStateOf(true); private set
    /** Everyone currently in my call. */
    var members by mutableStateOf<List<Pair<Int, Int>>>(emptyList()); private set
    /** Peers with a live connection (keys from [peerKey]). */
    var connected by mutableStateOf<Set<String>>(emptySet()); private set
    // User-facing error text; cleared by `enter` and set on failures, often just before `leave`.
    var notice by mutableStateOf<String?>(null)

    // Call keys by callId; an entry is dropped when `onState` reports that call ended.
    private val keys = HashMap<String, ByteArray>()
    // Only holds signals for the currently joined call, because `onSignal` checks `joined` before
    // buffering.
    private val early = ArrayList<JSONObject>()  // signals that arrived before the key
    private var job: Job? = null
    private var offered = false  // offers are sent once per call

    // For example, user 7 on device 2 gives "7:2", the form that `signal` splits back apart.
    private fun peerKey(u: Int, d: Int) = "$u:$d"
    private fun me() = peerKey(myId, deviceId())

    /** E2EE key for a group call; replays signals that were waiting for it. */
    fun onKey(groupId: Int, callId: String, key: ByteArray, video: Boolean) {
        keys[callId] = key
        // Buffered signals are removed before replay; since the key is now present, `onSignal`
        // handles them instead of buffering them again.
        val ready = early.filter { it.optString("callId") == callId }
        early.removeAll(ready.toSet())
        ready.forEach { onSignal(it) }
    }

    fun start(groupId: Int, video: Boolean) {
        // Only one call at a time; starting while joined does nothing.
        if (joined != null) return
        // Ten random bytes, each formatted as two hex digits, give a 20-character callId.
        val callId = ByteArray(10).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        val key = GroupCallSeal.newKey()
        keys[callId] = key
        enter(groupId, callId, video) {
            send(JSONObject().put("type", "gcall_start")
                .put("payload", JSONObject().put("groupId", groupId).put("callId", callId).put("video", video)))
            // A failed announce is ignored, and the call continues.
            runCatching { announce(groupId, callId, key, video) }
        }
    }

    fun join(groupId: Int) {
        // Joining needs a call already seen through `onState`.
        val call = available[groupId] ?: return
        if (joined != null) return
        enter(groupId, call.callId, call.video) {
            if (keys[call.callId] == null) {
                runCatching { fetchKeys(groupId) }
                // This waits up to 16 × 500 ms = 8 s for `onKey` to deliver the key fetched above,
                // and it stops early once the key is present.
                repeat(16) { if (keys[call.callId] == null) delay(500) }
            }
            // `leave` cancels this same job, so `return@enter` just ends the block.
            if (keys[call.callId] == null) { notice = "Could not get this call's key. Try again."; leave(); return@enter }
            send(JSONObject().put("type", "gcall_join")
                .put("payload", JSONObject().put("groupId", groupId).put("callId", call.callId)))
        }
    }

    private fun enter(groupId: Int, callId: String, video: Boolean, then: suspend () -> Unit) {
        // These are cleared before `joined` is published so that observers never see the previous
        // call's state.
        muted = false; cameraOn = true; speaker = true
        offered = false; connected = emptySet(); members = emptyList(); notice = null
        joined = JoinedCall(groupId, callId, video, startedAt = now())
        onJoinedChange?.invoke(joined)
        // The job is kept so that `leave` can cancel the setup and the key wait.
        job = scope.launch {
            try {
                val cfg = fetchTurn()
                rtc = newRtc(video, cfg, object : GroupMedia.Events {
                    override fun onIce(peer: String, candidate: JSONObject) =
                        signal(peer, JSONObject().put("t", "ice").put("c", candidate))
                    override fun onState(peer: String, up: Boolean) {
                        scope.launch {
                            // `connected` holds `peerKey` strings; it is updated in a coroutine
                            // launched on `scope` rather than inside the callback itself.
                            connected = if (up) connected + peer else connected - peer
                        }
                    }
                })
                // This runs only after `rtc` exists, so the start or join message goes out with
                // the engine ready for the offers that follow.
                then()
            } catch (e: CancellationException) {
                // Cancellation from `leave` is rethrown so that it does not produce the failure
                // notice.
                throw e
            } catch (e: Exception) { notice = "Could not start the call."; leave() }
        }
    }

    fun leave() {
        val c = joined ?: return
        // State is cleared before the engine closes; `offered` is reset so that a later call dials
        // again.
        joined = null; members = emptyList(); connected = emptySet(); offered = false
        job?.cancel(); job = null
        rtc?.close(); rtc = null
        send(JSONObject().put("type", "gcall_leave")
            .put("payload", JSONObject().put("groupId", c.groupId).put("callId", c.callId)))
        onJoinedChange?.invoke(null)
    }

    // State is updated even when no engine exists yet.
    fun applyMute(on: Boolean) { muted = on; rtc?.setMuted(on) }
    fun toggleMute() = applyMute(!muted)
    fun toggleCamera() { cameraOn = !cameraOn; rtc?.setCameraOn(cameraOn) }
    fun flip() { rtc?.switchCamera() }
    // This only flips the flag; no engine call is made.
    fun toggleSpeaker() { speaker = !speaker }

    /** A group's live-call state from the server. */
    fun onState(p: JSONObject) {
        val groupId = p.optInt("groupId")
        val callId = p.optString("callId")
        val arr = p.optJSONArray("participants") ?: JSONArray()
        // Each participant becomes a (userId, deviceId) pair; `getInt` throws if either field is
        // missing.
        val ps = (0 until arr.length()).map { arr.getJSONObject(it).let { o -> o.getInt("userId") to o.getInt("deviceId") } }
        // An ended flag or an empty participant list both remove the group's call, leave it if it
        // is mine, and forget its key.
        if (p.optBoolean("ended") || ps.isEmpty()) {
            available = available - groupId
            if (joined?.callId == callId) leave()
            keys.remove(callId)
            return
        }
        // This replaces any earlier entry for the group, so only the latest call per group is
        // kept.
        available = available + (groupId to LiveGroupCall(groupId, callId, p.optBoolean("video"), p.optInt("startedBy"), ps))
        // My own call's membership: dial everyone else once, then drop departed peers.
        val mine = joined
        if (mine != null && mine.callId == callId) {
            val before = members
            members = ps
            // `members` is already updated; without an engine, dialing waits for a later state
            // push.
            val r = rtc ?: return
            val me = me()
            // Dialing waits until the server lists this device, then happens once per call. For
            // example, with participants "7:2", "9:1" and me "5:3", two offers go out.
            if (ps.any { peerKey(it.first, it.second) == me } && !offered) {
                offered = true
                ps.forEach { (u, d) ->
                    val id = peerKey(u, d)
                    if (id != me) scope.launch {
                        // Each offer runs in its own coroutine, so one failing peer does not stop
                        // the others.
                        try { signal(id, JSONObject().put("t", "offer").put("sdp", r.offer(id))) }
                        catch (e: Exception) { notice = "Could not connect to everyone." }
                    }
                }
            }
            // Iterates a snapshot because the loop reassigns connected. Only peers absent from the
            // server's participant list are removed from the media engine, connected or not.
            (connected + before.map { peerKey(it.first, it.second) }).filter { id -> ps.none { peerKey(it.first, it.second) == id } }
                .forEach { id -> r.remove(id); connected = connected - id }
        }
    }

    fun onFull(p: JSONObject) {
        // The server's limit is shown, then the call is left.
        notice = "This call is full (${p.optInt("limit")} people)."
        leave()
    }

    private fun signal(peerId: String, body: JSONObject) {
        val c = joined ?: return
        val key = keys[c.callId] ?: return
        // For example, "7:2" becomes toUserId 7 and toDeviceId 2.
        val (toU, toD) = peerId.split(":").let { it[0].toInt() to it[1].toInt() }
        // The seal binds the group, the call, my peerKey as sender and the target as recipient.
        val blob = GroupCallSeal.seal(key, c.groupId, c.callId, me(), peerId, body.toString().toByteArray())
        send(JSONObject().put("type", "gcall_signal").put("payload", JSONObject()
            .put("groupId", c.groupId).put("callId", c.callId)
            .put("toUserId", toU).put("toDeviceId", toD).put("blob", blob)))
    }

    fun onSignal(p: JSONObject) {
        val cid = p.optString("callId")
        val c = joined ?: return
        if (c.callId != cid) return
        // Signals for my call that come before its key are buffered for `onKey`.
        val key = keys[cid] ?: run { early.add(p); return }
        val from = peerKey(p.getInt("fromUserId"), p.getInt("fromDeviceId"))
        // Opening passes the same group, call and sender/recipient pair as `signal` does, with my
        // key as the recipient; if open returns null, the signal is dropped.
        val body = GroupCallSeal.open(key, c.groupId, cid, from, me(), p.optString("blob")) ?: return
        val m = JSONObject(String(body))
        val r = rtc ?: return
        scope.launch {
            try {
                // An offer is answered through `signal`; answers and ICE go straight to the
                // engine, and unknown types are ignored.
                when (m.optString("t")) {
                    "offer" -> signal(from, JSONObject().put("t", "answer").put("sdp", r.accept(from, m.getString("sdp"))))
                    "answer" -> r.setAnswer(from, m.getString("sdp"))
                    "ice" -> r.addIce(from, m.getJSONObject("c"))
                }
            } catch (e: Exception) { /* a signal that fails is dropped */ }
        }
    }

    /** Tears down any joined call. */
    fun release() { leave() }
}
