package com.obrafen.app

// Hand a received group-call key to the group-call manager.
fun deliverGroupKey(gc: GroupCallManager, gid: Int, callId: String, key: ByteArray, video: Boolean) {
    // The key is passed on as given; no copy or length check is made here.
    gc.onKey(gid, callId, key, video)
}
