package com.obrafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.whispersystems.libsignal.IdentityKeyPair

/**
 * Bounds on the ICE candidates held for senders with no current call.
 */
private val STRAY_ICE_LIMIT = 60
private val STRAY_PEERS_LIMIT = 8

/**
 * Call orchestrator.
 * State machine: Idle → Calling → RingingOut → Connecting → Active → Idle, plus
 * RingingIn (incoming). One call at a time — an offer arriving while busy is declined.
 *
 * Offers and answers carry `sigDevice` + the identity signature built by
 * [CallSigner]; inbound ones are verified before they are allowed to drive the
 * machine. ICE that arrives before the offer/answer is buffered; a dropped link
 * is given [reconnectMs] to recover before the call is torn down.
 */
class CallManager(
    private val myUserId: Int,
    /** Our identity key pair (for signing) / our device id / a peer device's identity key / unsigned allowance. */
    private val identity: () -> IdentityKeyPair,
    private val deviceId: () -> Int,
    private val identityOf: suspend (peerId: Int, senderDevice: Int) -> ByteArray?,
    private val unsignedOk: suspend (peerId: Int) -> Boolean = { false },
    private val send: (type: String, to: Int, payload: JSONObject) -> Boolean,
    private val rtc: RtcFactory,
    /** Mints fresh ICE config; invoked at the start of every offer/answer. */
    private val turn: suspend () -> TurnConfig,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val ringOutMs: Long = 45000,
    /** Bound on the outgoing ring once the callee was also push-notified. */
    private val ringOutPushedMs: Long = 70000,
    private val ringInMs: Long = 50000,
    private val reconnectMs: Long = 15000,
    private val connectMs: Long = 40000,
) {
    var state by mutableStateOf(CallState.Idle)
        internal set
    var info by mutableStateOf<CallInfo?>(null)
        private set
    var muted by mutableStateOf(false)
        private set
    var cameraOn by mutableStateOf(true)
        private set
    var speaker by mutableStateOf(false)
        private set

    /** Why the last call ended — surfaced to the UI. */
    var endReason by mutableStateOf<String?>(null)
        private set

    /** When media first flowed this call (ms epoch); 0 until connected. */
    var connectedAt by mutableStateOf(0L)
        internal set

    var reconnecting by mutableStateOf(false)
        internal set

    val busy: Boolean get() = state != CallState.Idle

    /** Invoked once when a call ends: (info, reason, wasAnswered, durationMs). */
    var onEnded: (CallInfo, String, Boolean, Long) -> Unit = { _, _, _, _ -> }

    /** Invoked when an incoming call starts ringing. */
    var onRingingIn: (CallInfo) -> Unit = {}

    /** Route audio to the loudspeaker (video calls) vs the earpiece (voice). */
    var onAudioRoute: (speaker: Boolean) -> Unit = {}

    private var session: RtcSession? = null
    private var pendingOffer: JSONObject? = null
    private var callId: String? = null
    private var answered = false
    private var timeout: Job? = null
    private var reconnectTimer: Job? = null
    private var connectTimer: Job? = null
    private var remoteSet = false
    /**
     * The callee was also push-notified (`call_pushed`), so the longer
     * [ringOutPushedMs] applies. [signalReady]: offer/answer sent, ICE may flow.
     */
    private var pushed = false
    private var signalReady = false
    private val earlyCandidates = ArrayList<JSONObject>()
    private val outgoing = ArrayList<Pair<Int, JSONObject>>()
    /**
     * Candidates that arrived from a sender we have no call with, keyed by that
     * sender. Capped per peer and overall, adopted into `earlyCandidates` when
     * that peer's offer is accepted for ringing, and cleared when a call ends.
     */
    private val stray = HashMap<Int, ArrayList<JSONObject>>()
    // Serializes processing of a call_offer frame against the next one.
    private val offerLock = Mutex()

    /** Fetches the TURN config, retrying once after a short pause on failure. */
    private suspend fun turnWithRetry(): TurnConfig = try {
        turn()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        delay(1200)
        // A second failure propagates, and the callers turn it into end().
        turn()
    }

    private fun sendCandidate(to: Int, cand: JSONObject) {
        val frame = JSONObject().put("candidate", cand)
        if (!send("call_ice_candidate", to, frame)) {
            // One retry after a short pause, if the call with that peer is still on.
            scope.launch {
                delay(1500)
                // The retry is skipped once the call has ended or moved to another peer.
                if (state != CallState.Idle && info?.peerId == to) {
                    send("call_ice_candidate", to, frame)
                }
            }
        }
    }

    // ── start / accept / end ───────────────────────────────────────────
    fun startCall(peerId: Int, name: String, avatar: String?, video: Boolean) {
        if (busy) return
        reset()
        info = CallInfo(peerId, name, avatar, video, false, null)
        state = CallState.Calling
        cameraOn = video
        speaker = video
        onAudioRoute(speaker)
        val call = info
        scope.launch {
            try {
                val cfg = turnWithRetry()
                // Hung up while the TURN config was fetched: no session, no offer.
                if (info !== call) return@launch
                session = rtc.create(video, cfg, events(peerId))
                val offer = session!!.createOffer()
                val ts = now()
                val sigRef = CallSigner.refOf(offer)
                val ok = send("call_offer", peerId, JSONObject()
                    .put("offer", JSONObject().put("type", "offer").put("sdp", offer))
                    .put("isVideo", video)
                    .put("ts", ts).put("sigDevice", deviceId())
                    .put("sig", CallSigner.sign(identity(), "offer",
                        fromUserId = myUserId, toUserId = peerId,
                        ts = ts, isVideo = video, sdpRef = sigRef, sdp = offer)))
                // notify = false: a call that never reached the server does not fire onEnded.
                if (!ok) { end("Could not reach the server", notify = false); return@launch }
                signalReady = true
                flushOutgoing()
                armTimeout(ringOutMs)
            } catch (e: Exception) {
                if (info === call) end("Could not start the call")
            }
        }
    }

    fun accept() {
        val offerFrame = pendingOffer ?: return
        val ci = info ?: return
        if (state != CallState.RingingIn) return
        // Leaving RingingIn before any suspension makes a second accept() return at the state
        // check.
        state = CallState.Connecting
        timeout?.cancel()
        answered = true
        // The connect timer starts before the TURN fetch, so that fetch counts against connectMs.
        armConnectTimeout()
        scope.launch {
            try {
                val cfg = turnWithRetry()
                // The call ended while the TURN config was fetched: no session, no answer.
                if (info !== ci) return@launch
                session = rtc.create(ci.video, cfg, events(ci.peerId))
                val sdp = offerFrame.getJSONObject("offer").getString("sdp")
                val answer = session!!.acceptOffer(sdp)
                // remoteSet is raised before the flush, so later candidates go straight to addIce
                // instead of earlyCandidates.
                remoteSet = true
                flushCandidates() // candidates may have arrived while ringing
                val ts = now()
                val sigRef = CallSigner.refOf(sdp)
                send("call_answer", ci.peerId, JSONObject()
                    .put("answer", JSONObject().put("type", "answer").put("sdp", answer))
                    .put("ts", ts).put("ref", sigRef).put("sigDevice", deviceId())
                    .put("sig", CallSigner.sign(identity(), "answer",
                        fromUserId = myUserId, toUserId = ci.peerId,
                        ts = ts, isVideo = ci.video, sdpRef = sigRef, sdp = answer)))
                // The answer has been sent, so ICE gathered meanwhile may now follow it.
                signalReady = true
                flushOutgoing() // candidates gathered before the answer went out
            } catch (e: Exception) {
                // Tell the caller the handshake failed, unless the call is already over.
                if (info !== ci) return@launch
                send("call_hangup", ci.peerId, JSONObject())
                end("Could not connect the call")
            }
        }
    }

    fun reject() {
        val ci = info ?: return
        if (state != CallState.RingingIn) return
        send("call_reject", ci.peerId, JSONObject())
        end("Declined", notify = true)
    }

    fun hangup() {
        val ci = info ?: return
        if (state == CallState.Idle) return
        send("call_hangup", ci.peerId, JSONObject())
        // The reason is read before end() sets state to Idle.
        end(if (state == CallState.Active) "Call ended" else "Cancelled")
    }

    // ── mid-call controls ──────────────────────────────────────────────
    fun toggleMute() { muted = !muted; session?.setMuted(muted) }
    fun toggleCamera() { cameraOn = !cameraOn; session?.setCameraOn(cameraOn) }
    fun flipCamera() { session?.switchCamera() }
    fun toggleSpeaker() { speaker = !speaker; onAudioRoute(speaker) }

    // ── inbound signaling ──────────────────────────────────────────────
    /**
     * Feed an inbound call frame. [nameOf] resolves the peer's display name + avatar
     * for incoming calls.
     */
    fun onFrame(type: String, p: JSONObject, nameOf: (Int) -> Pair<String, String>) {
        val from = p.optInt("fromUserId", -1)
        when (type) {
            "call_offer" -> {
                // Renegotiation offers are not handled here.
                if (p.optBoolean("renegotiate")) return
                scope.launch { handleOffer(from, p, nameOf) }
            }
            "call_answer" -> {
                val ci = info // only an answer to a call we can still complete
                if (ci == null || from != ci.peerId) return
                // Once Connecting, duplicate or late answers are ignored, so setAnswer runs at
                // most once per call.
                if (state != CallState.Calling && state != CallState.RingingOut) return
                scope.launch { handleAnswer(from, p) }
            }
            "call_ice_candidate" -> {
                val cand = p.optJSONObject("candidate") ?: return
                val ci = info // candidate for the current call → drive it
                if (ci != null && from == ci.peerId) {
                    // Without a remote description, candidates are queued for flushCandidates.
                    if (remoteSet) session?.addIce(cand) else earlyCandidates.add(cand)
                } else if (from > 0) {
                    // Hold it by sender in a size-capped stash so an offer from
                    // that sender can adopt it (see handleOfferOnce). A stray
                    // candidate alone never changes call state.
                    synchronized(stray) {
                        val list = stray.getOrPut(from) { ArrayList() }
                        // Each sender keeps at most STRAY_ICE_LIMIT (60) candidates. Later ones
                        // are discarded.
                        if (list.size < STRAY_ICE_LIMIT) list.add(cand)
                        if (stray.size > STRAY_PEERS_LIMIT) {
                            // Runs after the add, so the map never keeps more than
                            // STRAY_PEERS_LIMIT senders. HashMap key order is unspecified, so the
                            // sender dropped can be any of them, including the one just added.
                            stray.remove(stray.keys.first())  // global overflow bound
                        }
                    }
                }
            }
            "call_ringing" -> {
                val ci = info
                if (ci != null && from == ci.peerId &&
                    state == CallState.Calling
                ) state = CallState.RingingOut
            }
            "call_pushed" -> {
                // The callee was push-notified: extend the outgoing ring once.
                val ci = info
                if (ci != null && from == ci.peerId && !pushed) {
                    pushed = true
                    if (state == CallState.Calling || state == CallState.RingingOut) {
                        // armTimeout replaces the running ring timer. The call then rings
                        // ringOutPushedMs (70000 ms) from now, whatever time already passed.
                        // `pushed` stops a second extension.
                        armTimeout(ringOutPushedMs)
                    }
                }
            }
            "call_reject" -> {
                val ci = info
                if (ci != null && from == ci.peerId && state != CallState.Idle) end("Declined")
            }
            "call_busy" -> {
                val ci = info
                if (ci != null && from == ci.peerId && state != CallState.Idle)
                    end("Busy")
            }
            "call_hangup" -> {
                // Only hang up the call actually in progress with this peer.
                val ci = info
                if (ci != null && from == ci.peerId && state != CallState.Idle) {
                    end(when {
                        state == CallState.Active -> "Call ended"
                        // The peer hung up before we answered. Every other non-Idle state, Calling
                        // and Connecting included, ends as "Call ended".
                        state == CallState.RingingIn -> "Missed call"
                        else -> "Call ended"
                    })
                }
            }
        }
    }

    private suspend fun handleOffer(
        from: Int, p: JSONObject, nameOf: (Int) -> Pair<String, String>,
    ) = offerLock.withLock { handleOfferOnce(from, p, nameOf) }

    private suspend fun handleOfferOnce(
        from: Int, p: JSONObject, nameOf: (Int) -> Pair<String, String>,
    ) {
        // A blank callId becomes null, which never matches the retransmit check.
        val incomingId = p.txt("callId", "").ifBlank { null }
        // A retransmit of the current call from the same caller is ignored
        // rather than answered busy.
        if (busy) {
            // A repeat of the offer for the current call, matched by sender and a non-blank
            // callId, is dropped silently. Any other offer while busy gets call_busy, and that
            // includes one from the same peer with a different or missing callId.
            if (from == info?.peerId && incomingId != null && incomingId == callId) return
            send("call_busy", from, JSONObject()); return
        }
        val offer = p.optJSONObject("offer") ?: return
        val sdp = offer.txt("sdp")
        // The identity signature, not the bare fromUserId, proves which
        // device the call came from.
        val isVideo = p.optBoolean("isVideo")
        val senderDevice = p.optInt("sigDevice", -1)
        // An empty signature is only accepted if unsignedOk allows it, and by default it refuses.
        // With no sigDevice, -1 is passed to identityOf.
        val callOk = if (p.txt("sig").isBlank()) unsignedOk(from) else run {
            val pub = identityOf(from, senderDevice)
            pub != null && CallSigner.verify(
                pub, p.txt("sig"), "offer",
                fromUserId = from, toUserId = myUserId,
                ts = p.optLong("ts"), isVideo = isVideo,
                sdpRef = CallSigner.refOf(sdp), sdp = sdp, nowMs = now(),
            )
        }
        if (!callOk) return
        // Re-check after the async verification (another offer may have landed).
        if (busy) return
        reset()
        val peer = nameOf(from)
        callId = incomingId
        pendingOffer = p
        // Adopt candidates from this sender that arrived before the offer.
        synchronized(stray) { stray.remove(from) }?.let { earlyCandidates.addAll(it) }
        info = CallInfo(from, peer.first, peer.second, p.optBoolean("isVideo"), true, callId)
        state = CallState.RingingIn
        cameraOn = p.optBoolean("isVideo")
        speaker = p.optBoolean("isVideo")
        onAudioRoute(speaker)
        send("call_ringing", from, JSONObject())
        armTimeout(ringInMs, missedOnExpire = true)
        onRingingIn(info!!)
    }

    private suspend fun handleAnswer(from: Int, p: JSONObject) {
        val answer = p.optJSONObject("answer") ?: return
        val sdp = answer.txt("sdp")
        val senderDevice = p.optInt("sigDevice", -1)
        val callOk = if (p.txt("sig").isBlank()) unsignedOk(from) else run {
            val pub = identityOf(from, senderDevice)
            pub != null && CallSigner.verify(
                pub, p.txt("sig"), "answer",
                fromUserId = from, toUserId = myUserId,
                ts = p.optLong("ts"), isVideo = info?.video == true,
                sdpRef = p.txt("ref"), sdp = sdp, nowMs = now(),
            )
        }
        // A failed signature tears the call down on both sides rather than ignoring the answer.
        if (!callOk) {
            // Tell the unverified callee so it stops as well.
            send("call_hangup", from, JSONObject())
            end("The other side could not be verified")
            return
        }
        try {
            // Stops the ring timeout; the connect timeout takes over.
            timeout?.cancel()
            state = CallState.Connecting
            answered = true
            armConnectTimeout()
            session?.setAnswer(sdp)
            remoteSet = true
            flushCandidates()
        } catch (e: Exception) {
            end("Could not connect the call")
        }
    }

    // ── internals ──────────────────────────────────────────────────────

    /**
     * RTC callbacks may arrive on another thread; connection state changes
     * are moved onto [scope].
     */
    private fun events(peerId: Int) = object : RtcEvents {
        override fun onIce(candidate: JSONObject) {
            synchronized(outgoing) {
                // Candidates are held until the offer/answer is out, so the peer never receives
                // ICE before it knows of the call. The check and the add share the lock with
                // flushOutgoing.
                if (!signalReady) { outgoing.add(peerId to candidate); return }
            }
            sendCandidate(peerId, candidate)
        }
        override fun onConnected() { scope.launch {
            reconnectTimer?.cancel(); connectTimer?.cancel()
            reconnecting = false
            // Reconnecting must not reset the call clock.
            if (state == CallState.Connecting || state == CallState.Active) {
                // connectedAt is stamped only on the first Connecting→Active step. A recovery
                // while already Active leaves the duration clock running.
                if (state != CallState.Active) connectedAt = now()
                state = CallState.Active
            }
        } }
        override fun onDisconnected() { scope.launch {
            // Only an Active call gets the reconnect grace. Drops while Connecting are left to
            // connectTimer or onFailed.
            if (state != CallState.Active) return@launch
            reconnecting = true
            reconnectTimer?.cancel()
            reconnectTimer = scope.launch {
                delay(reconnectMs)
                // onConnected clears reconnecting, so a link that recovered within reconnectMs
                // lets this timer fall through.
                if (reconnecting) { // didn't recover — give up
                    send("call_hangup", peerId, JSONObject()); end("Connection lost")
                }
            }
        } }
        override fun onFailed() { scope.launch {
            if (state == CallState.Idle) return@launch
            send("call_hangup", peerId, JSONObject()); end("Could not connect the call")
        } }
    }

    private fun flushOutgoing() {
        // Snapshot and clear under the lock, then send outside it. A candidate added after the
        // snapshot is sent directly because signalReady is already true.
        val batch = synchronized(outgoing) { outgoing.toList().also { outgoing.clear() } }
        for ((to, cand) in batch) sendCandidate(to, cand)
    }

    private fun flushCandidates() {
        val s = session ?: return
        earlyCandidates.forEach { s.addIce(it) }
        earlyCandidates.clear()
    }

    private fun armConnectTimeout() {
        connectTimer?.cancel()
        connectTimer = scope.launch {
            delay(connectMs)
            val ci = info
            // Only Connecting counts as a timeout. Active, or an end that already ran, leaves the
            // call alone.
            if (ci != null && state == CallState.Connecting) {
                // Answer is applied but media never connected.
                send("call_hangup", ci.peerId, JSONObject())
                end("Could not connect the call")
            }
        }
    }

    private fun armTimeout(ms: Long, missedOnExpire: Boolean = false) {
        timeout?.cancel()
        timeout = scope.launch {
            delay(ms)
            val ci = info ?: return@launch
            // The outgoing side tells the callee it gave up. An unanswered incoming call just ends
            // locally.
            if (state == CallState.Calling || state == CallState.RingingOut) {
                // No answer — tell the callee so they stop ringing too.
                send("call_hangup", ci.peerId, JSONObject()); end("No answer")
            } else if (state == CallState.RingingIn) {
                // RingingIn is only armed from handleOfferOnce with missedOnExpire = true.
                end(if (missedOnExpire) "Missed call" else "No answer")
            }
        }
    }

    private fun end(reason: String, notify: Boolean = true) {
        val ci = info
        timeout?.cancel(); reconnectTimer?.cancel(); connectTimer?.cancel()
        session?.close(); session = null
        // These are captured before they are cleared below, so onEnded gets this call's values.
        // For example, connectedAt 10000 and now 70000 give dur 60000.
        val wasAnswered = answered
        val dur = if (connectedAt > 0) now() - connectedAt else 0L
        pendingOffer = null
        earlyCandidates.clear(); remoteSet = false; reconnecting = false
        signalReady = false; synchronized(outgoing) { outgoing.clear() }
        synchronized(stray) { stray.clear() }
        state = CallState.Idle
        endReason = reason
        info = null; callId = null; answered = false; pushed = false; connectedAt = 0
        // onEnded runs last, after state is Idle, so a new call may be started from it.
        if (ci != null && notify) onEnded(ci, reason, wasAnswered, dur)
    }

    private fun reset() {
        // reset clears per-call flags but never state, info or session. Callers only use it while
        // Idle.
        signalReady = false; synchronized(outgoing) { outgoing.clear() }
        endReason = null; muted = false; reconnecting = false; connectedAt = 0
        answered = false; pushed = false; remoteSet = false
        earlyCandidates.clear()
    }

    fun clearEnded() { endReason = null }

    // Unlike end(), this sends no hangup, fires no onEnded and leaves endReason and buffers as
    // they are.
    fun release() {
        timeout?.cancel(); reconnectTimer?.cancel(); connectTimer?.cancel()
        session?.close(); session = null
        state = CallState.Idle; info = null
    }
}
