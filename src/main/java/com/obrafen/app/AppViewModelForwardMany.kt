package com.obrafen.app

import kotlinx.coroutines.delay

/** Forwards [src] (in order) to every selected [people] conversation and to every selected
 *  group ([groupIds]). Each chat is independent: a failing chat is counted as failed and the
 *  rest still go out. A send that fails while it is still pending is kept as a failed forward
 *  that can be retried. Group media is fetched once per source item and reused for every
 *  group. With a single receiver that chat is opened so the forwarded messages appear right away. */
suspend fun AppViewModel.forwardMany(
    people: List<Friend>,
    eng: MessagingEngine,
    single: Boolean,
    src: List<ChatMessage>,
    tagOf: Map<String, String>,
    groupIds: List<Int> = emptyList()
) {
    var okChats = 0
    var failChats = 0
    // Media fetched for group receivers, keyed by message id and reused across groups.
    val prep = HashMap<String, MediaRef>()
    for (friend in people) {
        try {
            val cid = conversations.find { it.otherUserId == friend.id }?.id
                ?: Api.createConversation(friend.username).also { conversations = Api.conversations() }
            eng.knownConversations.add(cid)
            if (single) {
                if (groupOpen != null) closeGroup()
                if (chatOpen != null && chatOpen != cid) closeChat()
                openChat(cid)
            }
            var failed = false
            for (m in src) {
                val key = fwdPending(m, cid)
                try {
                    eng.forward(m, cid, friend.id, m.album?.let { tagOf[it] }, key) { s -> fwdDrop(key); showLocal(s) }
                } catch (e: Exception) {
                    // Still pending: keep it as a failed forward that can be retried.
                    if (key != null && pendingSends.any { it.key == key }) {
                        failedForwards[key] = AppViewModel.FailedForward {
                            // The retry passes no pending key, so it does not start a new pending
                            // entry.
                            eng.forward(m, cid, friend.id, m.album?.let { tagOf[it] }, null) { s -> showLocal(s) }
                        }
                        markFailed(key)
                        failed = true
                    } else throw e
                } finally {
                    // Drops the pending entry after a success or a rethrown error, but keeps it
                    // when the send was stored as a failed forward, so the entry stays for retry.
                    if (key != null && !failedForwards.containsKey(key)) fwdDrop(key)
                }
            }
            if (failed) failChats++ else okChats++
        } catch (_: Exception) {
            failChats++
        }
    }

    // Group receivers.
    val ge = groupEngine
    for (gid in groupIds) {
        try {
            // Without a group engine each group is counted as failed, not skipped.
            if (ge == null) throw IllegalStateException("not ready")
            if (single) {
                if (chatOpen != null) closeChat()
                if (groupOpen != null && groupOpen != gid) closeGroup()
                openGroup(gid)
            }
            var failed = false
            for (m in src) {
                when {
                    // Sticker and text sends sit outside the per-message catch. A throw here fails
                    // the whole group and skips its remaining messages.
                    m.type == "sticker" -> showLocal(ge.sendSticker(gid, m.text.substringBefore('/'), m.text.substringAfter('/'), forwarded = true))
                    m.media != null -> {
                        val key = fwdPending(m, GroupEngine.convOf(gid))
                        try {
                            // Media is fetched at most once per message id across all groups. If
                            // the fetch throws, nothing is cached, so the next group tries again.
                            val ref = prep.getOrPut(m.mid) { eng.webMedia(m) }
                            showLocal(
                                ge.sendMedia(
                                    gid, ref, m.type, m.text,
                                    albumTag = m.album?.let { tagOf[it] }, autofill = true, pendingKey = key, forwarded = true
                                )
                            )
                        } catch (e: Exception) {
                            // Still pending: keep it as a failed forward that can be retried.
                            if (key != null && pendingSends.any { it.key == key }) {
                                failedForwards[key] = AppViewModel.FailedForward { forwardMediaToGroup(ge, gid, eng, m, tagOf, null) }
                                markFailed(key)
                                failed = true
                            } else throw e
                        } finally {
                            // Same rule as for people: only a send stored as a failed forward
                            // keeps its pending entry.
                            if (key != null && !failedForwards.containsKey(key)) fwdDrop(key)
                        }
                    }
                    else -> ge.sendText(
                        gid, m.text, null, rich = m.rich, linkPreview = m.linkPreview,
                        onPending = { s -> showLocal(s) }, onFail = { s -> showLocal(s) }, autofill = true
                    )
                }
            }
            if (failed) failChats++ else okChats++
        } catch (_: Exception) {
            failChats++
        }
    }
    // A failed refresh is ignored and does not change the counts.
    if (groupIds.isNotEmpty()) runCatching { refreshGroups() }

    // With a single receiver and no failure the opened chat shows the result, so no notice.
    if (single && failChats <= 0) return
    val note = when {
        failChats == 0 -> "Forwarded to $okChats chats"
        okChats == 0 -> "Could not forward. Check your connection."
        else -> "Forwarded to $okChats, $failChats failed"
    }
    setNotice(note)
    delay(2500)
    // Clears only a success or partial notice. "Could not forward" stays, and so does any notice
    // that replaced this one during the delay.
    if (notice?.startsWith("Forwarded") == true) setNotice(null)
}
