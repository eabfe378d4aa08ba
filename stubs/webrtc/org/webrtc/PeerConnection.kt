// Stand-in for libwebrtc's PeerConnection (device and media engine stand-in): no audio or video
// flows. Offers, answers and ICE candidates are plain SDP-shaped text the app carries through its
// own signalling; two connections in this process reach CONNECTED once each has the other's
// description and an ICE candidate from it, as a connectivity check would find.
package org.webrtc

import java.security.SecureRandom

class PeerConnection internal constructor(config: RTCConfiguration, private val observer: Observer) {

    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String?) = apply { this.username = username ?: "" }
            fun setPassword(password: String?) = apply { this.password = password ?: "" }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.PLAN_B
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<out MediaStream>)
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    private val ufrag = token(4)
    private val pwd = token(12)
    private val tracks = ArrayList<MediaStreamTrack>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var remoteUfrag: String? = null
    private var heardRemote = false
    private var gathered = false
    private var closed = false
    private var state = IceConnectionState.NEW

    init { synchronized(reachable) { reachable[ufrag] = this } }

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>) { track?.let { tracks.add(it) } }

    /**
     * Calls the observer back before returning, whereas libwebrtc creates the description
     * asynchronously and calls back later from its signaling thread.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) =
        if (closed) observer.onCreateFailure("closed") else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = when {
        closed -> observer.onCreateFailure("closed")
        remote?.type != SessionDescription.Type.OFFER -> observer.onCreateFailure("no remote offer to answer")
        else -> observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        local = sdp
        observer.onSetSuccess()
        // One host candidate on the loopback interface, as soon as the local description is set.
        if (!gathered) {
            gathered = true
            // Emits a single loopback host candidate; libwebrtc gathers candidates per network
            // interface and ICE server, asynchronously, and reports gathering states, which this
            // stub never does.
            this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${9000 + rnd.nextInt(999)} typ host generation 0 ufrag $ufrag"))
        }
        check()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        // Only the ice-ufrag line is checked; libwebrtc parses the whole SDP and rejects malformed
        // descriptions.
        val u = Regex("a=ice-ufrag:(\\S+)").find(sdp.description)?.groupValues?.get(1)
            ?: return observer.onSetFailure("no ice-ufrag in the remote description")
        remote = sdp; remoteUfrag = u
        observer.onSetSuccess()
        check()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val u = remoteUfrag ?: return false
        if (closed) return false
        if (candidate.sdp.endsWith("ufrag $u")) heardRemote = true
        check()
        return true
    }

    fun close() {
        closed = true
        state = IceConnectionState.CLOSED
        synchronized(reachable) { reachable.remove(ufrag) }
    }

    fun dispose() { close() }

    private fun ready(toUfrag: String) = !closed && local != null && remoteUfrag == toUfrag && heardRemote

    /** Both ends hold each other's description and a candidate: the check succeeds on both. */
    private fun check() {
        val peer = synchronized(reachable) {
            val other = remoteUfrag?.let { reachable[it] } ?: return
            if (!ready(other.ufrag) || !other.ready(ufrag)) return
            other
        }
        connected(); peer.connected()
    }

    private fun connected() {
        if (state == IceConnectionState.CONNECTED) return
        state = IceConnectionState.CONNECTED
        // Both states arrive back to back in one call, whereas libwebrtc reports them separately
        // as its checks progress. This stub never calls onSignalingChange, while libwebrtc does
        // when a description is set.
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    private fun sdp(): String = buildString {
        append("v=0\r\no=- ${rnd.nextLong().let { if (it < 0) -it else it }} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\n")
        tracks.forEachIndexed { i, t -> append("m=${t.kind()} 9 UDP/TLS/RTP/SAVPF ${if (t is VideoTrack) 96 else 111}\r\na=mid:$i\r\na=msid:s0 ${t.id()}\r\n") }
    }

    private companion object {
        val rnd = SecureRandom()
        /** The connections of this process by ICE user fragment: the network the checks run over. */
        val reachable = HashMap<String, PeerConnection>()
        fun token(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }
}
