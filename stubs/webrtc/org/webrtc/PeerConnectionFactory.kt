// Stand-in for libwebrtc's PeerConnectionFactory (device and media engine stand-in): makes the
// stand-in connections, tracks and sources; the codec factories and the audio module are markers.
package org.webrtc

import android.content.Context
import org.webrtc.audio.AudioDeviceModule

class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor(private val ctx: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(ctx: Context) = Builder(ctx)
        }
    }

    class Builder internal constructor() {
        fun setAudioDeviceModule(module: AudioDeviceModule) = this
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    /** Null, as libwebrtc answers, when an ICE server url is not a STUN or TURN url. */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (config.iceServers.flatMap { it.urls }.all { Regex("^(stun|turn|turns):.+").matches(it) }) PeerConnection(config, observer) else null

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource(isScreencast)
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)

    companion object {
        @Volatile private var initialized = false
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean)
class DefaultVideoDecoderFactory(context: EglBase.Context?)
