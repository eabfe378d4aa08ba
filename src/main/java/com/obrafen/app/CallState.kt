package com.obrafen.app

/** The states of a 1:1 call, as CallManager moves through them. */
enum class CallState { Idle, Calling, RingingOut, RingingIn, Connecting, Active }

/** The call on screen: who, whether video, whether it came in, and the server's call id. */
class CallInfo(
    val peerId: Int,
    val name: String,
    val avatar: String?,
    val video: Boolean,
    val incoming: Boolean,
    val callId: String?,
)
