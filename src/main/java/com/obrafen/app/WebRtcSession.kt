/*
 * Wraps one libwebrtc peer connection for a call. The constructor builds the connection from the
 * TurnConfig, adds an audio track and, when video is requested, a camera track. The offer/answer
 * exchange runs through suspending methods, each waiting on its own observer through sdp. Local
 * ICE candidates go to RtcEvents as JSON and remote ones come in through addIce. The companion
 * holds the process-wide factory and EGL context, plus Compose state for the local and remote
 * video tracks, which startCamera and onTrack set and close clears.
 */
package com.obrafen.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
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
import org.webrtc.audio.JavaAudioDeviceModule

/** [RtcSession] over libwebrtc, using Unified Plan with a single
 *  [PeerConnection]. The factory is shared by every session and
 *  never disposed with one. */
class WebRtcSession(
    private val ctx: Context,
    private val video: Boolean,
    turn: TurnConfig,
    private val events: RtcEvents,
) : RtcSession {

    companion object {
        // Process-lifetime, shared by every call.
        val egl: EglBase by lazy { EglBase.create() }
        /**
         * Stays null until the first factory call and is then reused, so initialization happens
         * once per process.
         */
        private var factory: PeerConnectionFactory? = null
        /**
         * Synchronized so that two sessions created at the same moment cannot both see null and
         * initialize the library twice.
         */
        @Synchronized
        internal fun factory(ctx: Context): PeerConnectionFactory {
            factory?.let { return it }
            // Must run before PeerConnectionFactory.builder() is used, and only on the first call
            // because of the early return above.
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                    .createInitializationOptions()
            )
            // Asks for hardware echo cancellation and noise suppression. Both codec factories
            // share the companion's EGL context.
            val f = PeerConnectionFactory.builder()
                .setAudioDeviceModule(
                    JavaAudioDeviceModule.builder(ctx.applicationContext)
                        .setUseHardwareAcousticEchoCanceler(true)
                        .setUseHardwareNoiseSuppressor(true)
                        .createAudioDeviceModule()
                )
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
            factory = f
            return f
        }

        // Current remote and local video tracks, observed as Compose state.
        var remoteVideo by mutableStateOf<VideoTrack?>(null)
        /**
         * These are companion fields, so every session writes the same pair. A newer session
         * replaces the tracks, and closing any session clears them.
         */
        var localVideo by mutableStateOf<VideoTrack?>(null)
    }

    /**
     * Taken from the shared cache, so close never disposes it.
     */
    private val f: PeerConnectionFactory = factory(ctx)
    private val pc: PeerConnection
    private var audioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var videoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: VideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    /**
     * Lets close run its teardown only once.
     */
    private var closed = false

    init {
        // Builds one IceServer entry from the TurnConfig's urls, username and credential.
        val config = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder(turn.urls)
                .setUsername(turn.username)
                .setPassword(turn.credential)
                .createIceServer())
        )
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // With continual gathering, candidates can keep reaching onIceCandidate after the first
        // gathering round ends.
        config.continualGatheringPolicy =
            PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        // createPeerConnection returns null on failure. The elvis then throws from the constructor
        // before any track is created.
        pc = f.createPeerConnection(config, object : PeerConnection.Observer {
            // The JSON keys are the same ones addIce reads back on the other side.
            override fun onIceCandidate(c: IceCandidate) = events.onIce(
                JSONObject()
                    .put("candidate", c.sdp)
                    .put("sdpMid", c.sdpMid)
                    .put("sdpMLineIndex", c.sdpMLineIndex)
            )
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                when (s) {
                    // Both states report onConnected, so it can fire twice when ICE moves from
                    // CONNECTED to COMPLETED.
                    PeerConnection.IceConnectionState.CONNECTED,
                    PeerConnection.IceConnectionState.COMPLETED -> events.onConnected()
                    PeerConnection.IceConnectionState.DISCONNECTED -> events.onDisconnected()
                    PeerConnection.IceConnectionState.FAILED -> events.onFailed()
                    else -> {}
                }
            }
            // Unified Plan delivers remote media through onTrack.
            override fun onTrack(t: RtpTransceiver) {
                (t.receiver.track() as? VideoTrack)?.let { remoteVideo = it }
            }
            // The remaining callbacks are not used.
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
        }) ?: error("Could not create the call connection")

        // The audio track always exists; muting only toggles it.
        val src = f.createAudioSource(MediaConstraints())
        audioSource = src
        val a = f.createAudioTrack("a0", src)
        // Audio and video are both added under stream id "s0", so they form one stream.
        pc.addTrack(a, listOf("s0"))
        audioTrack = a

        // Runs after the audio track is added, so audio is always the first sender.
        if (video) startCamera()
    }

    private fun startCamera() {
        val enumerator = Camera2Enumerator(ctx)
        // Prefers a front-facing camera and falls back to the first device. With no camera it
        // returns, and the session stays audio-only while video is still true.
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: enumerator.deviceNames.firstOrNull() ?: return
        // No camera event handler is passed, so capturer errors are not reported here.
        val cap = enumerator.createCapturer(name, null) ?: return
        helper = SurfaceTextureHelper.create("lc-capture", egl.eglBaseContext)
        videoSource = f.createVideoSource(false)
        // The capturer must be initialized with the texture helper and the source's observer
        // before startCapture.
        cap.initialize(helper, ctx, videoSource!!.capturerObserver)
        // Requests 960x540 frames at 24 fps.
        cap.startCapture(960, 540, 24)
        capturer = cap
        videoTrack = f.createVideoTrack("v0", videoSource)
        pc.addTrack(videoTrack, listOf("s0"))
        localVideo = videoTrack
    }

    // Runs one SDP step with its own observer and suspends until it
    // reports success or failure.
    private suspend fun <T> sdp(block: (SdpObserver) -> Unit): T =
        suspendCoroutine { cont ->
            block(object : SdpObserver {
                // T comes from the call site. Create steps ask for SessionDescription.
                override fun onCreateSuccess(d: SessionDescription) {
                    @Suppress("UNCHECKED_CAST")
                    cont.resume(d as T)
                }
                // Set steps report no value, and callers use sdp<Unit> and discard the result.
                override fun onSetSuccess() {
                    @Suppress("UNCHECKED_CAST")
                    cont.resume(null as T)
                }
                // The failure text becomes an IllegalStateException, thrown from the suspending
                // call.
                override fun onCreateFailure(e: String) =
                    cont.resumeWithException(IllegalStateException(e))
                override fun onSetFailure(e: String) =
                    cont.resumeWithException(IllegalStateException(e))
            })
        }

    /**
     * A fresh constraints object is built on each access. An audio-only session sends
     * OfferToReceiveVideo "false".
     */
    private val mediaConstraints: MediaConstraints
        get() = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair(
                "OfferToReceiveAudio", "true"
            ))
            mandatory.add(MediaConstraints.KeyValuePair(
                "OfferToReceiveVideo", if (video) "true" else "false"
            ))
        }

    override suspend fun createOffer(): String {
        val offer: SessionDescription =
            sdp { pc.createOffer(it, mediaConstraints) }
        // The local description is applied before the SDP text is returned for signalling.
        sdp<Unit> { pc.setLocalDescription(it, offer) }
        return offer.description
    }

    /**
     * The remote offer must be set before createAnswer can produce an answer for it.
     */
    override suspend fun acceptOffer(offer: String): String {
        sdp<Unit> {
            pc.setRemoteDescription(it, SessionDescription(
                SessionDescription.Type.OFFER, offer
            ))
        }
        val answer = sdp<SessionDescription> { pc.createAnswer(it, mediaConstraints) }
        sdp<Unit> { pc.setLocalDescription(it, answer) }
        return answer.description
    }

    /**
     * Completes the handshake on the side that called createOffer.
     */
    override suspend fun setAnswer(answer: String) {
        sdp<Unit> {
            pc.setRemoteDescription(it, SessionDescription(
                SessionDescription.Type.ANSWER, answer
            ))
        }
    }

    /**
     * optInt yields 0 when sdpMLineIndex is absent.
     */
    override fun addIce(candidate: JSONObject) {
        pc.addIceCandidate(IceCandidate(
            candidate.txt("sdpMid"),
            candidate.optInt("sdpMLineIndex"),
            candidate.txt("candidate")
        ))
    }

    /**
     * Only enables or disables the existing track, so no renegotiation is needed.
     */
    override fun setMuted(muted: Boolean) {
        audioTrack?.setEnabled(!muted)
    }

    /**
     * Does nothing when the session is audio-only or no camera was found.
     */
    override fun setCameraOn(on: Boolean) {
        videoTrack?.setEnabled(on)
    }

    /**
     * Does nothing unless the capturer is a CameraVideoCapturer. The null handler means the result
     * of the switch is not reported.
     */
    override fun switchCamera() {
        (capturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    override fun close() {
        if (closed) return
        closed = true
        // Capture stops before the capturer, tracks and sources are disposed, and the connection
        // is closed before it is disposed. Each step is wrapped in runCatching so a failure does
        // not skip the rest.
        runCatching { capturer?.stopCapture() }
        runCatching { capturer?.dispose() }
        runCatching { videoTrack?.dispose() }
        runCatching { videoSource?.dispose() }
        runCatching { helper?.dispose() }
        runCatching { audioTrack?.dispose() }
        runCatching { audioSource?.dispose() }
        runCatching { pc.close() }
        runCatching { pc.dispose() }
        // Clears the shared Compose state even if another session set it.
        remoteVideo = null
        localVideo = null
    }
}
