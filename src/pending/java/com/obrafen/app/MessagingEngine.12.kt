package com.obrafen.app

import org.json.JSONObject

// This file is one section of the MessagingEngine class. It covers purging expired messages,
// system lines, syncing pending deliveries, live delivery, and loading stories.
// Members used here but declared elsewhere in the class:
//   suspend fun maintainKeys()
//   suspend fun receive(d: JSONObject): ChatMessage?
//   private suspend fun receiveStory(d: JSONObject): Boolean
class MessagingEngine(
    private val vault: VaultClient,
    private val store: ChatStore,
    private val knownConversations: LinkedHashSet<Int>,
) {
    private var storiesVersion = 0

    suspend fun purgeExpired(): Set<Int> {
        val now = System.currentTimeMillis()
        val changed = HashSet<Int>()
        // Iterates over a copy, so changes to knownConversations during the suspending calls
        // cannot disturb the loop.
        for (cid in knownConversations.toList()) {
            val msgs = store.history(cid, 2)
            for (m in msgs) {
                // Only a positive expiresAt at or before now counts as expired, so 0 or negative
                // values are never purged.
                if (m.expiresAt in 1..now) {
                    store.remove(cid, m.mid); changed.add(cid)
                }
            }
        }
        return changed
    }

    // ---- System lines ----

    /** Stores a system line; returns null if the store did not take it. */
    suspend fun onSystemLine(convId: Int, serverId: Int, sender: Int, event: String, ts: Long): ChatMessage? {
        val m = ChatMessage("sys-$serverId", serverId, convId, sender, ts, "system", event, null, "")
        return if (store.append(m)) m else null
    }

    // ---- Delivery ----

    private fun unreadable(serverId: Int, convId: Int, from: Int, ts: Long, why: String) =
        ChatMessage("bad-$serverId", serverId, convId, from, ts, "text", "⚠ A message could not be opened ($why).", null, "")

    /** Pulls pending deliveries, applies them, then acks them. */
    suspend fun syncPending(): List<ChatMessage> {
        runCatching { maintainKeys() }   // failures here are ignored
        val out = ArrayList<ChatMessage>()
        val acks = ArrayList<String>()
        for (d in Api.e2ePending()) {
            val kind = txt(d, "kind", "message")
            // Stories go through receiveStory and are not returned as messages.
            if (kind == "status") {
                // A story is acked only when receiveStory returns true.
                if (receiveStory(d)) acks.add(d.getString("deliveryId"))
                continue
            }
            // Kinds other than status, message and edit are skipped without an ack.
            if (kind != "message" && kind != "edit") continue
            receive(d)?.let { out.add(it) }
            acks.add(d.getString("deliveryId"))   // acked even when receive returned null
        }
        // All acks go out in one call after the loop, so if any receive throws, nothing from this
        // batch is acked.
        Api.e2eAck(acks)
        return out
    }

    /** Applies one live delivery and acks it. */
    suspend fun onLiveDelivery(d: JSONObject): ChatMessage? {
        val m = receive(d)
        // Acked only after receive returns, even when it returns null.
        Api.e2eAck(listOf(d.getString("deliveryId")))
        return m
    }

    private suspend fun loadStories(): List<Story> {
        val rec = vault.get('s', "all")
        // Without a record the version drops to 0.
        storiesVersion = rec?.version ?: 0
        val list = ArrayList<Story>()
        if (rec != null) {
            val arr = JSONObject(String(rec.data, Charsets.UTF_8)).getJSONArray("s")
            for (i in 0 until arr.length()) list.add(Story.from(arr.getJSONObject(i)))
        }
        return list
    }

}
