package com.obrafen.app

// Announce a group call through the group engine.
suspend fun announceGroupCall(engine: GroupEngine, gid: Int, callId: String, payload: ByteArray, video: Boolean) {
    // Payload and video flag go to the engine unchanged; this function adds no checks.
    engine.announceCall(gid, callId, payload, video)
}
