package com.obrafen.app

class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore
) {
    val knownConversations = LinkedHashSet<Int>()

    // ---- Result of opening an incoming payload ---------------------------------------------------
    private class Opened(val plain: ByteArray, val failure: String?, val already: Boolean = false,
                         val changed: Boolean = false)

    // ---- Reconciliation: recover delivery statuses & missed deletions from the timeline ----------
    suspend fun reconcile(convId: Int) {
        val timeline = Api.timeline(convId, 60)
        val local = store.history(convId, 2).filter { it.serverId != null }.associateBy { it.serverId }
        for (t in timeline) {
            // A system line is added only when its server id has no local copy.
            if (t.txt("message_type") == "system" && local.containsKey(t.getInt("id")).not()) {
                onSystemLine(convId, t.getInt("id"), t.optInt("sender_id"),
                    t.txt("system_event"), isoToMs(t.txt("created_at"))); continue
            }
            val m = local[t.getInt("id")] ?: continue
            // A tombstone is applied only once, and the message then skips the status and reaction
            // checks.
            if (t.optBoolean("deleted_for_everyone") && !m.deleted) { store.update(convId, m.mid) { tombstone(it) }; continue }
            if (m.deleted) continue
            // Our own messages: take the server's computed status. Monotonic rank guard — a stale
            // "sent" can never overwrite "read".
            if (m.from == myUserId) {
                val remote = when {
                    // A non-null read_at outranks the delivered flag.
                    t.isNull("read_at").not() -> "read"
                    t.optBoolean("delivered") -> "delivered"
                    else -> "sent"
                }
                if (rank(remote) > rank(m.status)) store.update(convId, m.mid) { it.copy(status = remote) }
            }
            val r = t.optJSONArray("reactions")
            if (r != null) {
                val map = HashMap<Int, String>()
                for (i in 0 until r.length()) { val o = r.getJSONObject(i); map[o.getInt("userId")] = o.getString("emoji") }
                // A present but empty array clears all reactions, while a missing array leaves
                // them as they are. If a user appears twice, the last emoji wins.
                if (map != m.reactions) store.update(convId, m.mid) { it.copy(reactions = map) }
            }
        }
    }

    // ---- Delivery statuses -----------------------------------------------------------------------
    // Returns the conversations in which at least one message was upgraded.
    suspend fun markStatus(serverIds: List<Int>, status: String): Set<Int> {
        val conversations = HashSet<Int>()
        for (convId in knownConversations) for (m in store.history(convId, 2))
            if (m.serverId in serverIds && m.from == myUserId && rank(status) > rank(m.status)) {
                store.update(convId, m.mid) { it.copy(status = status) }; conversations.add(convId)
            }
        return conversations
    }

    /**
     * "sending" and "failed" share rank 0, so the server can upgrade a failed message to "sent".
     * Unknown or null ranks -1, so any known status replaces it.
     */
    private fun rank(s: String?) = when (s) { "sending" -> 0; "failed" -> 0; "sent" -> 1; "delivered" -> 2; "read" -> 3; else -> -1 }
}
