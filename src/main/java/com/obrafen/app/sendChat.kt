package com.obrafen.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * Build and send a message. If delivery fails, the stored message is marked
 * "failed".
 */
suspend fun AppViewModel.sendChat(
    eng: MessagingEngine, c: Conversation, clean: String, replyToMid: String?,
    rich: String, preview: String, replyServerId: Int?
) {
    try {
        val msg = eng.queueTextLocal(c.id, clean, replyToMid, rich, preview, ::showLocal)
        val committed = CompletableDeferred<Boolean>()
        // Store the row on the view model's scope, independently of this send.
        viewModelScope.launch {
            val ok = try {
                eng.store.append(msg)
            } catch (e: Exception) {
                setChatError("Could not save the message: " + e.message)
                false
            }
            // This completes with false when the save fails, so the await below does not wait
            // forever.
            committed.complete(ok)
        }
        val sent = try {
            eng.deliver(msg, c.otherUserId, replyServerId, ::showLocal, committed)
        } catch (e: Exception) {
            val reason = when (e) {
                is LegacyDeviceException ->
                    "${c.displayName} uses a very old version of the app that cannot receive this."
                is IdentityChangedException -> {
                    // Records the user and device whose key changed.
                    setChangedKey(e.userId to e.deviceId)
                    "${c.displayName}'s safety number changed. Messages are paused until you check it and accept it."
                }
                else -> "Could not send. It will be tried again."
            }
            // Every delivery failure shows a reason and yields null, which marks the message
            // failed below.
            setChatError(reason)
            null
        }
        if (sent == null) {
            // Wait for the row to be stored, then mark it failed.
            try {
                // The append runs concurrently, so updating first could race it.
                committed.await()
                eng.store.update(msg.convId, msg.mid) { it.copy(status = "failed") }
            } catch (e: Exception) {
                // Show it as failed anyway.
            }
        }
        // A failed send still shows the message as failed, even when the store update threw.
        showLocal(sent ?: msg.copy(status = "failed"))
    } catch (e: Exception) {
        setChatError("Could not save the message: " + e.message)
    }
}
