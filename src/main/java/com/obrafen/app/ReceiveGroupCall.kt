package com.obrafen.app

// Let the group engine receive pending traffic for the given group.
suspend fun receiveGroupCall(engine: GroupEngine, gid: Int) {
    // Suspends until the engine's receive for this group returns.
    engine.receive(gid)
}
