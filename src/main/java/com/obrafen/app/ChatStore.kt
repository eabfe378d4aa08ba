package com.obrafen.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Chat history never lives in one growing object. A conversation is a small
// head object holding the index of its newest segment plus numbered segment
// objects, so sending a message appends into the current segment instead of
// rewriting the conversation's whole history.
class ChatStore(private val vault: VaultClient) {
    /**
     * Captured once at construction. keep() stops writing to disk after MsgDisk.epoch moves past
     * this value, but it still updates the in-memory snapshot.
     */
    private val epoch = MsgDisk.epoch
    private val heads = HashMap<Int, Head>()
    private val segs = HashMap<Pair<Int, Int>, Seg>()
    private val lock = Mutex()
    // Instant snapshot of what this phone already knows, in memory first and
    // disk second, so opening a chat shows messages before the network is asked.
    private val snap = java.util.concurrent.ConcurrentHashMap<Int, List<ChatMessage>>()
    // How many messages the room currently displays, per conversation. The
    // first load is small so a thread of any length opens quickly; widen()
    // grows it one page at a time.
    private val view = java.util.concurrent.ConcurrentHashMap<Int, Int>()
    // Conversations whose next window read bypasses the cached head and
    // newest segment and reads them fresh from the server.
    private val stale = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()

    private class Head(var version: Int, var n: Int)
    private class Seg(var version: Int, val list: MutableList<ChatMessage>)

    fun peek(conv: Int): List<ChatMessage>? = snap[conv] ?: MsgDisk.load(conv)?.also { snap[conv] = it }
    private fun keep(conv: Int, list: List<ChatMessage>) { snap[conv] = list; if (epoch == MsgDisk.epoch) MsgDisk.save(conv, list) }

    fun resetView(conv: Int) { view.remove(conv); stale.add(conv) }

    companion object { const val FIRST_LOAD = 50; const val SEG_MAX = 300 }

    // Read the newest segments, oldest first, until at least `wanted` messages.
    private suspend fun window(conv: Int, wanted: Int): List<ChatMessage> {
        // remove() consumes the flag, so only this one read bypasses the cache.
        val fresh = stale.remove(conv)
        val h = head(conv, fresh)
        val out = ArrayDeque<ChatMessage>()
        var seg = h.n
        while (seg >= 0) {
            // Only the newest segment is re-read when fresh; older segments come from the cache.
            val s = seg(conv, seg, fresh && seg == h.n)
            out.addAll(0, s.list)
            if (out.size >= wanted) break
            seg--
        }
        // The oldest segment read may overshoot. For example, with wanted = 51 and a 300-message
        // newest segment, only its last 51 are kept.
        return out.takeLast(wanted)
    }

    // Widen what the room displays by one page.
    // Returns whether more history actually existed beyond what was shown.
    suspend fun widen(conv: Int): Boolean = lock.withLock {
        val shown = view[conv] ?: FIRST_LOAD
        // Asking for one more than shown tells whether any older message exists.
        val got = window(conv, shown + 1)
        if (got.size <= shown) return@withLock false
        view[conv] = shown + FIRST_LOAD
        true
    }

    private suspend fun head(conv: Int, fresh: Boolean = false): Head {
        // A fresh read skips the cached head but still replaces it.
        heads[conv]?.let { if (!fresh) return it }
        val rec = vault.get('h', "$conv:head")
        // A missing head reads as segment 0 at version 0.
        val h = if (rec == null) Head(0, 0) else Head(rec.version, JSONObject(String(rec.data)).getInt("n"))
        heads[conv] = h
        return h
    }

    private suspend fun seg(conv: Int, n: Int, fresh: Boolean = false): Seg {
        segs[conv to n]?.let { if (!fresh) return it }
        val rec = vault.get('h', "$conv:$n")
        val list = mutableListOf<ChatMessage>()
        if (rec != null) {
            val a = JSONObject(String(rec.data)).getJSONArray("m")
            for (i in 0 until a.length()) list.add(ChatMessage.from(a.getJSONObject(i)))
        }
        val s = Seg(rec?.version ?: 0, list)
        segs[conv to n] = s
        return s
    }

    private fun segBytes(list: List<ChatMessage>): ByteArray =
        JSONObject().put("m", JSONArray().also { a -> list.forEach { a.put(it.toJson()) } }).toString().toByteArray()

    private fun headBytes(n: Int): ByteArray = JSONObject().put("n", n).toString().toByteArray()

    // segments is the number of newest segments to read.
    suspend fun history(conv: Int, segments: Int = 1): List<ChatMessage> = lock.withLock {
        if (segments <= 1) {
            // The window the room displays. Reading loads only these
            // segments, never the whole history.
            val shown = view[conv] ?: FIRST_LOAD
            val out = window(conv, shown)
            // Publish a snapshot so the next open of this chat is instant.
            keep(conv, ArrayList(out))
            return@withLock out
        }
        // Here the stale flag is only read, not consumed.
        val fresh = stale.contains(conv)
        val h = head(conv, fresh)
        val out = mutableListOf<ChatMessage>()
        // For example, h.n = 5 and segments = 3 read segments 3..5. The start is clamped at 0.
        for (seg in (h.n - segments + 1).coerceAtLeast(0)..h.n) {
            out.addAll(seg(conv, seg, fresh).list)
        }
        out
    }

    suspend fun all(conv: Int): List<ChatMessage> = lock.withLock {
        val h = head(conv, true)
        val out = mutableListOf<ChatMessage>()
        for (seg in 0..h.n) out.addAll(seg(conv, seg, true).list)
        out
    }

    suspend fun append(m: ChatMessage): Boolean = lock.withLock {
        var fresh = false
        repeat(6) {
            val conv = m.convId
            val h = head(conv, fresh)
            val cur = seg(conv, h.n, fresh)
            val prev = if (h.n > 0) seg(conv, h.n - 1, fresh) else null
            // Checks the whole current segment and the last 40 of the previous one. That catches a
            // message that landed just before a rollover, and a duplicate returns false without
            // writing.
            if (cur.list.any { it.mid == m.mid } || prev?.list?.takeLast(40)?.any { it.mid == m.mid } == true) return@withLock false
            try {
                // Rollover writes the new segment (version 0) and the head together in one
                // putMany. The head write is conditional on the version read, so a concurrent
                // rollover fails with 409.
                if (cur.list.size >= SEG_MAX) {
                    val next = h.n + 1
                    val written = vault.putMany(listOf(
                        VaultClient.Put('h', "$conv:$next", segBytes(listOf(m)), 0),
                        VaultClient.Put('h', "$conv:head", headBytes(next), h.version)))
                    segs[conv to next] = Seg(written.getValue("$conv:$next"), mutableListOf(m))
                    heads[conv] = Head(written.getValue("$conv:head"), next)
                    // The snapshot keeps the full segment before the new one, as the other branch does.
                    keep(conv, cur.list + m)
                } else {
                    val list = cur.list + m
                    // The server write happens before the cached list changes, so a failed put
                    // leaves the cache as it was.
                    cur.version = vault.put('h', "$conv:${h.n}", segBytes(list), cur.version)
                    cur.list.add(m)
                    keep(conv, ArrayList(cur.list))
                }
                return@withLock true
            } catch (e: ApiException) {
                if (e.status != 409) throw e
                fresh = true
                // Dropping these cached entries makes the next attempt re-read the head and the
                // segment from the server.
                segs.remove(conv to h.n)
                heads.remove(conv)
            }
        }
        throw ApiException(409, "History is busy, try again")
    }

    suspend fun update(conv: Int, mid: String, f: (ChatMessage) -> ChatMessage): Boolean = lock.withLock {
        var fresh = false
        repeat(6) {
            val h = head(conv, fresh)
            // Only the two newest segments are searched. A message older than those returns false.
            for (seg in h.n downTo (h.n - 1).coerceAtLeast(0)) {
                val cur = seg(conv, seg, fresh)
                val index = cur.list.indexOfFirst { it.mid == mid }
                if (index < 0) continue
                val old = cur.list[index]
                val newMessage = f(old)
                // An unchanged result costs no write and still counts as success.
                if (newMessage == old) return@withLock true
                val list = ArrayList(cur.list)
                list[index] = newMessage
                try {
                    cur.version = vault.put('h', "$conv:$seg", segBytes(list), cur.version)
                    cur.list[index] = newMessage
                    if (seg == h.n) keep(conv, ArrayList(cur.list))
                    return@withLock true
                } catch (e: ApiException) {
                    if (e.status != 409) throw e
                    fresh = true
                    segs.remove(conv to seg)
                    heads.remove(conv)
                    // After a conflict the older segment is skipped and the next attempt restarts
                    // from a fresh head.
                    return@repeat
                }
            }
            // Not found without any conflict means the message is absent.
            if (!fresh) return@withLock false
        }
        false
    }

    suspend fun remove(conv: Int, mid: String): Boolean = lock.withLock {
        var fresh = false
        repeat(6) {
            val h = head(conv, fresh)
            for (seg in h.n downTo (h.n - 1).coerceAtLeast(0)) {
                val cur = seg(conv, seg, fresh)
                if (!cur.list.any { it.mid == mid }) continue
                val list = cur.list.filterNot { it.mid == mid }
                try {
                    cur.version = vault.put('h', "$conv:$seg", segBytes(list), cur.version)
                    cur.list.removeAll { it.mid == mid }
                    // The snapshot and disk copy are dropped rather than rebuilt, so the next peek
                    // falls back to the network.
                    snap.remove(conv); MsgDisk.drop(conv)
                    return@withLock true
                } catch (e: ApiException) {
                    if (e.status != 409) throw e
                    fresh = true
                    segs.remove(conv to seg)
                    heads.remove(conv)
                    return@repeat
                }
            }
            if (!fresh) return@withLock false
        }
        false
    }

    // Merge imported messages into the conversation by message id and
    // rewrite the contiguous history through versioned PUTs. A stale
    // version fails and this loop reloads the newer server copy before
    // writing again. Returns the number of messages actually added.
    suspend fun importMessages(conv: Int, incoming: List<ChatMessage>): Int = lock.withLock {
        // Four attempts are made, and the fourth conflict is rethrown.
        repeat(4) {
            val h = head(conv, fresh = true)
            val oldSegments = (0..h.n).map { seg(conv, it, fresh = true) }
            val existing = oldSegments.flatMap { it.list }
            val known = existing.map { it.mid }.toHashSet()
            // distinctBy also removes ids duplicated inside the incoming list itself.
            val added = incoming.filter { it.mid !in known }.distinctBy { it.mid }
            if (added.isEmpty()) return@withLock 0
            val all = (existing + added)
                .distinctBy { it.mid }
                .sortedWith(compareBy(ChatMessage::ts, { it.serverId ?: Int.MAX_VALUE }))
            val segments = buildList {
                // For example, 650 messages become segments of 300, 300 and 50, and the head gets
                // n = 2.
                all.chunked(SEG_MAX).forEach { add(it) }
            }
            val puts = segments.indices.map { i ->
                VaultClient.Put('h', "$conv:$i", segBytes(segments[i]), oldSegments.getOrNull(i)?.version ?: 0)
            } + VaultClient.Put('h', "$conv:head", headBytes(segments.lastIndex), h.version)
            try {
                // The head put is last, so it goes out in the final batch of 80.
                puts.chunked(80).forEach { vault.putMany(it) }
                // Every segment was rewritten, so all cached entries for this conversation are
                // dropped.
                heads.remove(conv); segs.keys.removeAll { it.first == conv }
                return@withLock added.size
            } catch (e: ApiException) {
                if (e.status != 409 || it == 3) throw e
                heads.remove(conv); segs.keys.removeAll { it.first == conv }
            }
        }
        0
    }

    suspend fun clear(conv: Int) = lock.withLock {
        snap.remove(conv); MsgDisk.drop(conv)
        val h = head(conv, fresh = true)
        // Each delete is wrapped on its own, so one failure does not stop the rest; the last
        // failure is thrown once the caches are dropped, so the caller knows the history stays.
        var failed: Throwable? = null
        for (seg in 0..h.n) runCatching { vault.delete('h', "$conv:$seg") }.onFailure { failed = it }
        runCatching { vault.delete('h', "$conv:head") }.onFailure { failed = it }
        heads.remove(conv); segs.keys.removeAll { it.first == conv }
        failed?.let { throw it }
    }

    /**
     * This clears only the head and segment caches. Snapshots and view sizes stay.
     */
    fun forget() {
        heads.clear()
        segs.clear()
    }

}
