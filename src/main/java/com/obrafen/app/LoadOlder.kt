package com.obrafen.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Widen the stored history and, if that succeeded, re-read the full history
// into the conversation that is still open.
suspend fun loadOlder(eng: MessagingEngine, cid: Int, m: AppViewModel, spin: Job) {
    try {
        if (eng.store.widen(cid)) {
            val hist = eng.store.history(cid)
            // Negative ids belong to groups.
            if (cid < 0) { if (m.groupOpen == GroupEngine.groupOf(cid)) m.groupMessages = hist }
            else if (m.chatOpen == cid) m.chatMessages = hist
        }
    } catch (_: Exception) { }
    // Reached on success, failure or exception alike.
    spin.cancel()
    m.loadingOlderUi = false
    // loadingOlder clears 450 ms after loadingOlderUi.
    delay(450)
    m.loadingOlder = false
}
