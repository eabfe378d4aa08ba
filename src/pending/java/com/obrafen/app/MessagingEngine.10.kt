package com.obrafen.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore,
    private val signal: SignalStore
) {

    // Serialises every ratchet advance together with its commit or rollback.
    private val cryptoLock = Mutex()

    /** Marks a send as failed, so that it is picked up by a later retry. */
    private suspend fun markFailed(m: ChatMessage) {
        val cid = m.convId
        val mid = m.mid
        store.update(cid, mid) { it.copy(status = "failed") }
    }

    /** Re-deliver my own messages in this conversation that are still failed
     *  or sending, in history order.
     *
     *  Stops at the first delivery that throws. Returns how many messages
     *  went through, so the caller knows what changed and can redraw. */
    suspend fun retryFailed(convId: Int, otherUserId: Int): Int {
        // The filter keeps history order, so older pending messages are delivered first.
        val pending = store.history(convId).filter {
            it.from == myUserId && (it.status == "failed" || it.status == "sending")
        }
        var sent = 0
        for (m in pending) {
            try {
                deliver(m, otherUserId)
                sent++
            } catch (_: Exception) {
                // This stops at the first failure, so later messages are never delivered ahead of
                // an earlier one that failed; the count covers only deliveries that went through.
                break
            }
        }
        return sent
    }

    // ── Receiving ──────────────────────────────────────────────────────────

    /** What opening an envelope produced: the plaintext, or why there is none.
     *
     * `already` means the envelope was processed before; `changed` means the
     * sender's identity key changed. */
    private class Opened(
        val plain: ByteArray?,
        val failure: String?,
        val already: Boolean = false,
        val changed: Boolean = false
    )

    private suspend fun open(senderId: Int, senderDeviceId: Int, ciphertext: String): Opened =
        try {
            Opened(signal.decrypt(senderId, senderDeviceId, ciphertext), null)
        } catch (e: AlreadyProcessedException) {
            // Already processed before, so there is nothing to show.
            Opened(null, null, already = true)
        } catch (e: IdentityChangedException) {
            // Rejected, but told apart from other rejections.
            signal.rollback()
            Opened(null, "the sender's safety number changed", changed = true)
        } catch (e: EnvelopeException) {
            // Unwind whatever the advance already wrote.
            signal.rollback()
            Opened(null, e.message ?: "could not be opened")
        }

    /** The mid of the message in the thread with this server id, or null. */
    private suspend fun midOf(convId: Int, serverId: Int): String? =
        store.history(convId, 2).find { it.serverId == serverId }?.mid

    /** Turn one server message into a ChatMessage, or null if there is nothing
     *  new to show.
     *
     *  Edits are handed to receiveEdit; other kinds than "message" are ignored.
     *  The envelope is opened under the ratchet lock, and the ratchet is
     *  committed once the message is stored, or rolled back if anything fails. */
    suspend fun receive(d: JSONObject): ChatMessage? {
        val kind = txt(d, "kind", "message")
        if (kind == "edit") return receiveEdit(d)
        if (kind != "message") return null

        val senderId = d.getInt("senderId")
        val senderDeviceId = d.getInt("senderDeviceId")
        val conversationId = d.getInt("conversationId")
        val serverId = d.getInt("id")
        val at = isoToMs(txt(d, "createdAt"))

        // The open, store and commit steps all run under one lock, so a concurrent receive cannot
        // commit or roll back this envelope's ratchet advance.
        cryptoLock.withLock {
            try {
                val opened = open(senderId, senderDeviceId, d.getString("ciphertext"))
                // A repeated envelope returns here with neither a commit nor a rollback.
                if (opened.already) return null
                val message = if (opened.plain != null) {
                    build(opened.plain, d, serverId, conversationId, senderId, at)
                } else {
                    // Stored as an unreadable notice, so the thread still shows it arrived.
                    unreadable(serverId, conversationId, senderId, at, opened.failure ?: "could not be opened")
                }
                val added = store.append(message)
                // This commit also runs when append reports the message was already stored; the
                // caller then gets null.
                signal.commit()
                return if (added) message else null
            } catch (e: Throwable) {
                signal.rollback()
                throw e
            }
        }
    }
}
