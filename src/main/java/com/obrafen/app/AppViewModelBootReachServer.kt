package com.obrafen.app

/** Boot reachability step. */
internal suspend fun AppViewModel.bootReachServer() {
    // Any exception from reachServer propagates out of this step uncaught.
    reachServer()
}
