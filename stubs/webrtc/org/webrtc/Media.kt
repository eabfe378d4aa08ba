// Stand-in for libwebrtc's tracks, sources and streams (device and media engine stand-in): they
// hold their id and whether they are enabled; no samples or frames pass through them.
package org.webrtc

abstract class MediaStreamTrack internal constructor(private val id: String) {
    private var enabled = true
    private var disposed = false
    fun id(): String = id
    abstract fun kind(): String
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean { check(!disposed) { "track disposed" }; enabled = enable; return true }
    open fun dispose() { disposed = true }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id) {
    override fun kind() = "audio"
}

/** Where a video track's frames would be drawn. */
interface VideoSink

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    private val sinks = LinkedHashSet<VideoSink>()
    override fun kind() = "video"
    fun addSink(sink: VideoSink) { sinks.add(sink) }
    fun removeSink(sink: VideoSink) { sinks.remove(sink) }
}

class AudioSource internal constructor() {
    fun dispose() {}
}

/** Receives a capturer's frames. */
interface CapturerObserver

class VideoSource internal constructor(val isScreencast: Boolean) {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() {}
}

class MediaStream internal constructor()
class DataChannel internal constructor()

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)
