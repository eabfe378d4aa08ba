package com.obrafen.app

import org.json.JSONObject

class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore,
    private val knownConversations: LinkedHashSet<Int> = LinkedHashSet(),
) {

    /** 为我删除：先删本地消息，再通知服务端；请求失败不影响本地删除。 */
    suspend fun deleteForMe(convId: Int, mid: String) {
        val src = store.history(convId, 2)
        val msg = src.find { it.mid == mid } ?: return
        store.remove(convId, mid)
        // A message with no serverId is removed only locally, with no request sent.
        val serverId = msg.serverId ?: return
        // Failures are swallowed, and the local removal above is not rolled back.
        try { Api.request("POST", "/api/chat/messages/$serverId/delete-for-me") } catch (_: Throwable) {}
    }

    /** 给某消息设置自己的表情；emoji 为 null 时移除。 */
    suspend fun react(convId: Int, mid: String, emoji: String?) {
        val src = store.history(convId, 2)
        val msg = src.find { it.mid == mid } ?: return
        val serverId = msg.serverId ?: return
        if (emoji != null)
            Api.request("POST", "/api/chat/messages/$serverId/react",
                JSONObject().put("emoji", emoji))
        else Api.request("DELETE", "/api/chat/messages/$serverId/react")
        // This runs only after the request returns, so if it throws, local reactions stay
        // unchanged.
        store.update(convId, mid) { cur ->
            cur.copy(reactions = if (emoji == null) cur.reactions - myUserId
                     else cur.reactions + (myUserId to emoji))
        }
    }

    /** 应用远端事件到已知会话（撤回/表情），返回受影响的会话集合。 */
    suspend fun applyRemote(
        serverId: Int,
        deleted: Boolean,
        reactor: Int? = null, emoji: String? = null,
    ): Set<Int> {
        val affected = hashSetOf<Int>()
        for (cid in knownConversations) {
            val list = store.history(cid, 2)
            val mid = list.find { it.serverId == serverId }?.mid ?: continue
            val hit = store.update(cid, mid) { cur ->
                when {
                    // A deletion overrides any reaction passed in the same event.
                    deleted -> tombstone(cur)
                    // Reactions arriving for an already tombstoned message are dropped.
                    reactor != null && !cur.deleted ->
                        cur.copy(reactions = if (emoji == null) cur.reactions - reactor
                                             else cur.reactions + (reactor to emoji))
                    else -> cur
                }
            }
            // Only conversations whose update reported a hit are returned.
            if (hit) affected += cid
        }
        return affected
    }
}
