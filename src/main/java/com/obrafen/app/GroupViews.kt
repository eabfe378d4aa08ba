/*
 * Keeps Compose-observable view counts for the current user's own group messages; load fetches
 * them from the server and merges them into counts by server id.
 */
package com.obrafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** 群消息「曝光」统计。 */
object GroupViews {
    /** 当前用户是否为本群群主。 */
    var admin by mutableStateOf(false)
    val counts = mutableStateMapOf<Int, Int>()     // serverId -> views
    var sheetFor by mutableStateOf<ChatMessage?>(null)  // 群主打开的明细目标

    suspend fun load(gid: Int, msgs: List<ChatMessage>) {
        // No signed-in user means no request.
        val me = Session.me ?: return
        // 只统计自己发出、已上服务器且未删除的最近 50 条
        val ids = msgs.filter { it.from == me.id && it.serverId != null && !it.deleted }
            .takeLast(50).map { it.serverId!! }
        if (ids.isEmpty()) return
        try {
            val r = Api.request("GET", "/api/groups/$gid/views?ids=${ids.joinToString(",")}")
            val views = JSONObject(r).optJSONObject("views")
            // Ids missing from the response, or a response without views, are stored as zero;
            // failures other than cancellation leave counts untouched.
            ids.forEach { counts[it] = views?.optInt(it.toString(), 0) ?: 0 }
        } catch (e: CancellationException) { throw e } catch (_: Exception) { }
    }
}
