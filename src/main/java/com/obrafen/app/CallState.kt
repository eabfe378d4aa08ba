package com.obrafen.app

/** The states of a 1:1 call, as CallManager moves through them. */
enum class CallState { Idle, Calling, RingingOut, RingingIn, Connecting, Active }

/** The call on screen: who, whether video, whether it came in, and the server's call id. */
class CallInfo(
    val peerId: Int,
    val peerName: String,
    peerAvatar: String?,
    val video: Boolean,
    val incoming: Boolean,
    val callId: String?,
) {
    /** A blank picture address counts as none. */
    val peerAvatar: String? = peerAvatar?.ifBlank { null }
}

/** What [CallScreen] shows of [m]'s call, [info], and what its buttons do. */
class CallUi(private val m: CallManager, val info: CallInfo, val onAccept: () -> Unit = m::accept) {
    val state: CallState get() = m.state
    val muted: Boolean get() = m.muted
    val speaker: Boolean get() = m.speaker
    val cameraOn: Boolean get() = m.cameraOn
    val connectedAt: Long get() = m.connectedAt
    val reconnecting: Boolean get() = m.reconnecting
    val onDecline: () -> Unit = m::reject
    val onMute: () -> Unit = m::toggleMute
    val onSpeaker: () -> Unit = m::toggleSpeaker
    val onCamera: () -> Unit = m::toggleCamera
    val onFlip: () -> Unit = m::flipCamera
    val onHangup: () -> Unit = m::hangup
}
