/*
 * Fetches the text of an incoming message push so it can be shown in a notification while no
 * session is open. tryWake applies its gates, takes a shared mutex without waiting, and blocks on
 * the IO dispatcher for up to 7.5 seconds while read runs. read rebuilds a temporary session in
 * the global Session from the saved sign-in, syncs pending messages, and then wipes that session.
 * Every throwable is swallowed, so a failed read simply shows nothing.
 */
package com.obrafen.app

import android.app.Application
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

object WakeRead {

    fun tryWake(ctx: Context, d: Map<String, String>) {
        try {
            if (d["kind"] != "message") return
            val conv = d["conversationId"]?.toIntOrNull() ?: return
            if (conv <= 0 || LockedChats.isLocked(ctx, conv)) return
            // An open vault means a live session, which read would overwrite by assigning
            // Session.vault.
            if (!MemoryImages.diskOk || Notifier.appIsOnScreen() || Session.vault != null) return
            val app = ctx.applicationContext as? Application ?: return
            if (!SavedSignIn.exists(app)) return
            // tryLock makes an overlapping wake return at once instead of queueing, and the
            // finally block unlocks even after a timeout or exception.
            if (!WakeGate.mutex.tryLock()) return
            val body = try {
                runBlocking(Dispatchers.IO) {
                    withTimeoutOrNull(7500L) { read(app, conv) }
                }
            } finally {
                WakeGate.mutex.unlock()
            }
            // A timeout yields null, so no notification is shown.
            if (!body.isNullOrBlank()) {
                Notifier.show(ctx, d + ("body" to body), true)
            }
        } catch (_: Throwable) {
        }
    }

    // once-now read: resume from a saved sign-in (token refresh + vault reopen),
    // sync pending messages, return the newest text for the conversation, wipe immediately.
    private suspend fun read(app: Application, conv: Int): String? {
        val saved = SavedSignIn.load(app) ?: return null
        var own: VaultClient? = null
        try {
            val token = Api.refreshToken(saved.token) ?: return null
            val (rootBlob, rootVersion) = Api.vaultOpen(saved.vaultId) ?: return null
            val vroot = VaultRootV2.from(VaultCrypto.open(saved.rootKey, "obrafen-root-v2", rootBlob))
            val vault = VaultClient(VaultKeys(saved.vaultId, saved.rootKey, vroot.recordKey, vroot.nameKey))
                .also { own = it }
            Session.token = token
            Session.vault = vault
            Session.rootVersion = rootVersion
            val profile = Api.me()
            Session.me = profile
            val store = ChatStore(vault)
            val engine = MessagingEngine(profile.id, vault, store)
            val signalReady = engine.signal.load()
            // sync before reading so this message is in the store
            val fromServer = if (signalReady) engine.syncPending() else emptyList()
            // The last qualifying synced item wins.
            return fromServer.lastOrNull {
                it.convId == conv && it.type == "text" && it.rich == null && !it.deleted &&
                    !it.mid.startsWith("bad-") && it.text.isNotBlank()
            }?.text
        } finally {
            // wipe, and only if the session is still ours
            if (own != null && Session.vault === own) Session.wipe()
        }
    }
}
