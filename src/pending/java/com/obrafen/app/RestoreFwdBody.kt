package com.obrafen.app

/** Looks the queued forward's source message up in the local store and
 *  re-sends it to the queued item's own target via the shared
 *  [MessagingEngine.forward]; once sent, the pending forward [key] is dropped
 *  and the new message shown.
 */
internal suspend fun restoreFwdBody(eng: MessagingEngine, sconv: Int, o: Outbox.Item, other: Int, smid: String, vm: AppViewModel, key: String) {
    // A source no longer in the store throws, so nothing is forwarded.
    val src = eng.store.history(sconv).firstOrNull { it.mid == smid }
        ?: error("The original message is not available")
    // The pending key is dropped only in the callback, once the forward has produced a message.
    eng.forward(src, o.convId, other, null, key) { vm.fwdDrop(key); vm.showLocal(it) }
}
