// Stand-in for the app's server (used by the tests and the start command): groups (server.md 7).
// Membership and settings are kept in plain text; names, photos and messages stay sealed on the phones.
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONArray
import org.json.JSONObject

/** A group: its members with their roles, and what each member set for themselves. */
class Group(val id: Int) {
    val members = LinkedHashMap<Int, String>()   // user id → "admin" | "member"
    var epoch = 1
    val mutedUntil = HashMap<Int, Long>()        // user id → epoch ms
}

fun groupRoutes(app: Javalin, state: State) {
    // G1: the groups I am in, with my role and the member count.
    app.get("/api/groups") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONArray().also { a ->
                state.groups.values.filter { me in it.members }.forEach { g ->
                    a.put(JSONObject().put("id", g.id).put("role", g.members[me]).put("memberCount", g.members.size)
                        .put("epoch", g.epoch).put("mutedUntil", g.mutedUntil[me] ?: 0L).put("unread", 0))
                }
            }
        }
        ctx.reply(JSONObject().put("groups", out))
    }
}
