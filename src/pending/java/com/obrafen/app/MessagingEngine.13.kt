package com.obrafen.app

import android.graphics.Color
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// This file shows part of the MessagingEngine class: the story handling code. It covers
// applying changes to the stored story list with retries on conflict, parsing and storing
// incoming statuses, and acknowledging live story deliveries.
// Members used here, declared in other parts:
//   private suspend fun open(sender: Int, senderDevice: Int, ciphertext: String): Opened
//   private suspend fun loadStories(): MutableList<Story>
class MessagingEngine(
    private val vault: VaultClient,
    private val now: () -> Long,
    private val signal: SignalStore,
    private val cryptoLock: Mutex,
) {
    private class Opened(
        val plain: ByteArray?,
        val failure: String?,
        val already: Boolean = false,
        val changed: Boolean = false,
    )

    private var storiesVersion = 0

    private suspend fun mutateStories(f: (MutableList<Story>) -> Unit) {
        // Each attempt reloads the list and reapplies f, so f can run up to five times and must
        // tolerate that. Only a 409 conflict is retried; any other failure propagates.
        repeat(5) {
            val l = loadStories()
            f(l)
            // Stories that expired more than 48 hours ago (172,800,000 ms) are pruned on every
            // write.
            l.removeAll { it.expiresAt < now() - 48 * 3_600_000L }
            try {
                val arr = JSONArray()
                for (s in l) arr.put(s.toJson())
                val blob = JSONObject().put("s", arr).toString().toByteArray(Charsets.UTF_8)
                vault.put('s', "all", blob, storiesVersion)
                return
            } catch (e: ApiException) { if (e.status != 409) throw e }
        }
        // Reached only after five conflicts in a row.
        throw ApiException(409, "Stories are busy, try again")
    }

    private fun parseBg(s: String) = try {
        Color.parseColor(s)
    } catch (_: Exception) {
        0
    }

    private suspend fun receiveStory(d: JSONObject): Boolean {
        val sender = d.getInt("senderId")
        val senderDevice = d.getInt("senderDeviceId")
        val statusId = d.getInt("statusId")
        return cryptoLock.withLock {
            try {
                val o = open(sender, senderDevice, d.getString("ciphertext"))
                if (!o.already && o.plain != null) {
                    val body = JSONObject(o.plain.toString(Charsets.UTF_8))
                    // Payloads that are not statuses are committed and acked without being stored.
                    if (txt(body, "kind") != "status") { signal.commit(); return@withLock true }
                    val kind = txt(body, "type", "text")
                    val m = body.optJSONObject("media")
                    // Duration arrives in seconds and is kept in milliseconds, e.g. 2.5 becomes
                    // 2500.
                    val ref = if (kind != "text" && m != null) MediaRef("", unb64(m.getString("key")), "status", 0, txt(m, "mime", if (kind == "image") "image/jpeg" else "video/mp4"), (m.optDouble("duration", 0.0) * 1000).toLong(), iv = unb64(m.getString("iv"))) else null
                    val story = Story(statusId, sender, kind, if (kind == "text") txt(body, "text") else txt(body, "caption"), ref, parseBg(txt(body, "bg", "")), isoToMs(txt(d, "createdAt")), isoToMs(txt(d, "statusExpiresAt")))
                    // A redelivered story with a known statusId is not added twice.
                    mutateStories { l -> if (l.none { it.id == statusId }) l += story }
                    signal.commit()
                }
                true
            } catch (e: Throwable) {
                // Every failure rolls back. Malformed JSON or bad arguments return true, so the
                // delivery is acked and dropped; other errors propagate and nothing is acked.
                signal.rollback()
                when (e) {
                    is JSONException, is IllegalArgumentException -> true
                    else -> throw e
                }
            }
        }
    }

    @Throws(JSONException::class)
    suspend fun onLiveStory(d: JSONObject) { if (receiveStory(d)) Api.e2eAck(listOf(d.getString("deliveryId"))) }
}
