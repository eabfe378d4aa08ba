/*
 * Runs a full-mesh group call in which each remote participant key gets its own PeerConnection.
 * The constructor builds one local audio track and, when video is requested, one camera track.
 * peer() then adds both tracks to each connection as it is created on first use. offer, accept and
 * setAnswer turn the callback-based SDP calls into suspending steps through sdp(). ICE candidates
 * that arrive before a remote description is applied are queued per peer and replayed by flush().
 * Outgoing candidates and connection state are reported through events, and remote video is
 * published into a Compose state map; close() removes every peer before releasing the capture and
 * track objects.
 */
package com.obrafen.app

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/** Live WebRTC implementation — a full-mesh group call: one peer connection per remote
 *  participant, with the local mic/camera added to each. */
internal class GroupRtc(
    private val ctx: Context,
    private val video: Boolean,
    private val turn: TurnConfig,
    private val events: GroupMedia.Events,
) : GroupMedia {
    /**
     * remoteSet becomes true only in flush(), after a remote description is applied; until then
     * addIce keeps candidate JSON in pending instead of handing it to the connection.
     */
    private class Peer(val pc: PeerConnection) {
        var remoteSet = false
        val pending = ArrayList<JSONObject>()
    }

    private val factory: PeerConnectionFactory = WebRtcSession.factory(ctx)
    /**
     * Keyed by remote participant key, at most one entry per key; reads and writes go through this
     * object's lock in peer(), remove(), has() and the key snapshot in close().
     */
    private val peers = HashMap<String, Peer>()
    private var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: VideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    /**
     * Makes a second close() call return at once.
     */
    private var closed = false

    /**
     * Compose state, so UI reading localVideo updates when startCamera sets the track and when
     * close clears it.
     */
    private val localVideoState = mutableStateOf<VideoTrack?>(null)
    override val localVideo: VideoTrack? get() = localVideoState.value
    /**
     * Filled from onTrack with the remote video track for each key and cleared by remove(key).
     */
    override val remoteVideo = mutableStateMapOf<String, VideoTrack>()

    /**
     * Tracks are created here, before any peer() call, so every connection created later receives
     * them through addTrack.
     */
    init {
        val src = factory.createAudioSource(MediaConstraints())
        audioSource = src
        audioTrack = factory.createAudioTrack("ga0", src)
        if (video) startCamera()
    }

    private fun startCamera() {
        val enum = Camera2Enumerator(ctx)
        // Prefers a front-facing camera and falls back to the first device; with no device or no
        // capturer the method returns, leaving localVideo null and connections audio-only.
        val name = enum.deviceNames.firstOrNull { enum.isFrontFacing(it) } ?: enum.deviceNames.firstOrNull() ?: return
        val cap = enum.createCapturer(name, null) ?: return
        // The capturer needs this helper before initialize, and it uses the shared EGL context.
        val h = SurfaceTextureHelper.create("lc-gcapture", WebRtcSession.egl.eglBaseContext)
        helper = h
        val source = factory.createVideoSource(false)
        videoSource = source
        cap.initialize(h, ctx, source.capturerObserver)
        // Requests 640x360 at 20 frames per second.
        cap.startCapture(640, 360, 20)
        capturer = cap
        val track = factory.createVideoTrack("gv0", source)
        localVideoState.value = track
        videoTrack = track
    }

    // ---- peers ----
    @Synchronized private fun peer(key: String): Peer {
        // The method is synchronized, so two concurrent first calls for one key cannot build two
        // connections; later calls reuse the stored Peer.
        peers[key]?.let { return it }
        val config = PeerConnection.RTCConfiguration(listOf(
            PeerConnection.IceServer.builder(turn.urls).setUsername(turn.username).setPassword(turn.credential).createIceServer(),
        )).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
            // Serializes the candidate with the same field names that add() reads back on the
            // receiving side.
            override fun onIceCandidate(c: IceCandidate) = events.onIce(key, JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) = when (s) {
                // CONNECTED and COMPLETED report true; FAILED, DISCONNECTED and CLOSED report
                // false; other states report nothing.
                PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> events.onState(key, true)
                PeerConnection.IceConnectionState.FAILED, PeerConnection.IceConnectionState.DISCONNECTED, PeerConnection.IceConnectionState.CLOSED -> events.onState(key, false)
                else -> {}
            }
            // Only video tracks are stored; audio receivers are not kept here.
            override fun onTrack(transceiver: RtpTransceiver) {
                (transceiver.receiver.track() as? VideoTrack)?.let { remoteVideo[key] = it }
            }
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        }) ?: throw IllegalStateException("Could not create the call connection")
        // Both local tracks use the stream id gs0 on every connection.
        audioTrack?.let { pc.addTrack(it, listOf("gs0")) }
        videoTrack?.let { pc.addTrack(it, listOf("gs0")) }
        return Peer(pc).also { peers[key] = it }
    }

    /** Suspends until the given SDP operation reports success or failure through its observer. */
    private suspend fun <T> sdp(block: (SdpObserver) -> Unit): T = suspendCoroutine { cont ->
        block(object : SdpObserver {
            // Create operations resume with the description, while set operations resume with null
            // cast to T, which is why callers pass Unit for set calls.
            override fun onCreateSuccess(d: SessionDescription) { @Suppress("UNCHECKED_CAST") cont.resume(d as T) }
            override fun onSetSuccess() { @Suppress("UNCHECKED_CAST") cont.resume(null as T) }
            // A failure string becomes an IllegalStateException thrown at the caller's suspension
            // point.
            override fun onCreateFailure(e: String) = cont.resumeWithException(IllegalStateException(e))
            override fun onSetFailure(e: String) = cont.resumeWithException(IllegalStateException(e))
        })
    }

    /**
     * Rebuilt on each access; with video off, offers and answers do not ask to receive video.
     */
    private val constraints get() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (video) "true" else "false"))
    }

    override suspend fun offer(key: String): String {
        val p = peer(key)
        // The local description must be set before the SDP is returned, or the connection would
        // not gather or accept the matching answer.
        val offer: SessionDescription = sdp { p.pc.createOffer(it, constraints) }
        sdp<Unit> { p.pc.setLocalDescription(it, offer) }
        return offer.description
    }

    override suspend fun accept(key: String, remote: String): String {
        val p = peer(key)
        // The remote offer is applied first, so queued candidates can be flushed before the answer
        // is created.
        sdp<Unit> { p.pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.OFFER, remote)) }
        flush(p)
        val answer: SessionDescription = sdp { p.pc.createAnswer(it, constraints) }
        sdp<Unit> { p.pc.setLocalDescription(it, answer) }
        return answer.description
    }

    override suspend fun setAnswer(key: String, remote: String) {
        val p = peer(key)
        // Completes the offerer's side; candidates held since offer() are replayed right after.
        sdp<Unit> { p.pc.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, remote)) }
        flush(p)
    }

    private fun flush(p: Peer) {
        p.remoteSet = true
        // Queued candidates are applied in arrival order, then the queue is emptied.
        for (c in p.pending) add(p, c)
        p.pending.clear()
    }

    private fun add(p: Peer, c: JSONObject) {
        // A missing sdpMLineIndex becomes 0 through optInt.
        p.pc.addIceCandidate(IceCandidate(c.txt("sdpMid"), c.optInt("sdpMLineIndex"), c.txt("candidate")))
    }

    override fun addIce(key: String, c: JSONObject) {
        // An unknown key creates a new connection, so candidates can arrive before any offer for
        // that key and are queued until a description is set.
        val p = peer(key)
        if (p.remoteSet) add(p, c) else p.pending.add(c)
    }

    @Synchronized override fun remove(key: String) {
        // close and dispose are wrapped separately, so a failure in close still lets dispose run.
        peers.remove(key)?.let { runCatching { it.pc.close() }; runCatching { it.pc.dispose() } }
        remoteVideo.remove(key)
    }

    fun has(key: String) = synchronized(this) { peers.containsKey(key) }

    /**
     * Toggles the track's enabled flag rather than removing it, so the connections keep their
     * senders.
     */
    override fun setMuted(muted: Boolean) { audioTrack?.setEnabled(!muted) }

    override fun setCameraOn(on: Boolean) { videoTrack?.setEnabled(on) }

    /**
     * Only a CameraVideoCapturer can switch; without a camera this does nothing.
     */
    override fun switchCamera() { (capturer as? CameraVideoCapturer)?.switchCamera(null) }

    override fun close() {
        if (closed) return
        closed = true
        // Keys are copied under the lock first, because remove() mutates the map while this loop
        // runs.
        synchronized(this) { peers.keys.toList() }.forEach { remove(it) }
        // Capture is stopped before the track, source and helper it feeds are disposed.
        runCatching { capturer?.stopCapture() }; runCatching { capturer?.dispose() }
        runCatching { videoTrack?.dispose() }; runCatching { videoSource?.dispose() }
        runCatching { helper?.dispose() }
        runCatching { audioTrack?.dispose() }; runCatching { audioSource?.dispose() }
        localVideoState.value = null
    }
}
