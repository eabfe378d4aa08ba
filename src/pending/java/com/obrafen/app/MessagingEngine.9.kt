package com.obrafen.app

import java.io.IOException
import kotlinx.coroutines.Deferred

class MessagingEngine(private val store: ChatStore) {
    // ---- Sending ----

    // Deliver with retry on server-detected stale fan-out
    suspend fun deliver(
        m: ChatMessage,
        otherUserId: Int,
        replyToServerId: Int?,
        onSent: ((ChatMessage) -> Unit)? = null,
        saved: Deferred<Boolean>? = null,
    ): ChatMessage {
        // Built once outside the loop, so every retry re-encrypts the same inner payload for
        // whatever target list that attempt fetched.
        val inner = innerOf(m)
        var forceRefresh = false
        var attempt = 0
        while (true) {
            try {
                val recipients = encryptFor(targets(otherUserId, forceRefresh), inner)
                // The server receives stickers as "text". The stored message keeps its "sticker"
                // type because the copy below leaves type unchanged.
                val res = Api.sendMessage(
                    m.convId,
                    recipients,
                    m.mid,
                    replyToServerId,
                    if (m.type == "sticker") "text" else m.type,
                    m.media?.url,
                    m.media?.thumbUrl,
                    m.forwarded,
                    m.viewOnce,
                )
                val sent = m.copy(
                    serverId = res.getInt("id"),
                    createdAt = isoToMs(res.txt("created_at")),
                    status = if (res.optBoolean("delivered")) "delivered" else "sent",
                    // Take the expiry from the server; 0 when it sends none.
                    expiresAt = if (res.isNull("expires_at")) 0L else isoToMs(res.txt("expires_at")),
                )
                // Hand the sent message to the caller, wait for a pending save,
                // then replace the stored row with the sent one.
                onSent?.invoke(sent)
                saved?.await()
                store.update(m.convId, m.mid) { sent }
                return sent
            } catch (e: ApiException) {
                // A 409 "device_mismatch" means the device list is stale. Refetch targets and
                // resend at most twice, so three attempts in all. After that, raise a friendlier
                // 409.
                if (e.status == 409 && e.message == "device_mismatch" && attempt < 2) {
                    forceRefresh = true
                    attempt += 1
                    continue
                }
                if (e.status == 409 && e.message == "device_mismatch") {
                    markFailed(m)
                    throw ApiException(409, "Devices keep changing, try again")
                }
                // Every other failure marks the message failed before rethrowing, so it never
                // stays pending.
                markFailed(m)
                throw e
            } catch (e: IdentityChangedException) {
                markFailed(m)
                throw e
            } catch (e: EnvelopeException) {
                markFailed(m)
                throw e
            } catch (e: StateConflictException) {
                markFailed(m)
                throw e
            } catch (e: IOException) {
                markFailed(m)
                throw e
            }
        }
    }

}
