// Stand-in for the app's server (used by the tests and the start command): group calls (server.md
// 11.3, 11.4). The hub keeps who is in each group's call and relays the members' sealed signals; the
// call's key never reaches it (it travels as a group message).
package com.obrafen.stub

import org.json.JSONArray
import org.json.JSONObject

/** A group's live call: the (user, device) pairs in it, in the order they came. */
class GroupCallRoom(val groupId: Int, val callId: String, val video: Boolean, val startedBy: Int) {
    val participants = LinkedHashSet<Pair<Int, Int>>()
}

/** The gcall_* frames. A full mesh, so a call takes at most [State.groupCallLimit] devices. */
fun groupCallFrames(state: State) {
    val hub = state.hub
    fun stateOf(c: GroupCallRoom, ended: Boolean = false) = frame("gcall_state", JSONObject().put("groupId", c.groupId).put("callId", c.callId)
        .put("video", c.video).put("startedBy", c.startedBy).put("ended", ended)
        .put("participants", JSONArray(c.participants.map { (u, d) -> JSONObject().put("userId", u).put("deviceId", d) })))
    fun broadcast(c: GroupCallRoom, ended: Boolean = false) {
        val f = stateOf(c, ended)
        state.groups[c.groupId]?.members?.keys?.forEach { hub.push(it, f) }
    }
    fun leave(c: GroupCallRoom, who: Pair<Int, Int>) {
        if (!c.participants.remove(who)) return
        if (c.participants.isEmpty()) { state.groupCalls.remove(c.groupId); broadcast(c, ended = true) } else broadcast(c)
    }
    /** The caller's call in that group, when it is a member and the call is the one live there. */
    fun callFor(conn: Conn, p: JSONObject): GroupCallRoom? {
        val g = state.groups[p.optInt("groupId")]?.takeIf { conn.userId in it.members } ?: return null
        return state.groupCalls[g.id]?.takeIf { it.callId == p.optString("callId") }
    }
    hub.frameHandlers["gcall_start"] = start@{ conn, p ->
        val device = conn.deviceId ?: return@start
        val g = state.groups[p.optInt("groupId")]?.takeIf { conn.userId in it.members } ?: return@start
        state.groupCalls[g.id]?.let { return@start hub.send(conn, stateOf(it)).let {} }
        val c = GroupCallRoom(g.id, p.optString("callId"), p.optBoolean("video"), conn.userId)
        c.participants.add(conn.userId to device)
        state.groupCalls[g.id] = c
        broadcast(c)
    }
    hub.frameHandlers["gcall_join"] = join@{ conn, p ->
        val device = conn.deviceId ?: return@join
        val c = callFor(conn, p) ?: return@join
        if ((conn.userId to device) in c.participants) return@join broadcast(c)
        if (c.participants.size >= state.groupCallLimit) {
            hub.send(conn, frame("gcall_full", JSONObject().put("groupId", c.groupId).put("callId", c.callId).put("limit", state.groupCallLimit)))
            return@join
        }
        c.participants.add(conn.userId to device)
        broadcast(c)
    }
    // Also sent after a join that failed, so an unknown call or someone not in it is no error.
    hub.frameHandlers["gcall_leave"] = { conn, p -> callFor(conn, p)?.let { c -> conn.deviceId?.let { leave(c, conn.userId to it) } } }
    hub.frameHandlers["gcall_signal"] = signal@{ conn, p ->
        val c = callFor(conn, p) ?: return@signal
        val from = conn.userId to (conn.deviceId ?: return@signal)
        val to = p.optInt("toUserId") to p.optInt("toDeviceId")
        if (from !in c.participants || to !in c.participants) return@signal
        hub.pushDevice(to.second, frame("gcall_signal", JSONObject().put("groupId", c.groupId).put("callId", c.callId)
            .put("fromUserId", from.first).put("fromDeviceId", from.second).put("blob", p.optString("blob"))))
    }
    // A phone that connects learns of the calls going on in its groups; one whose socket is gone leaves its call.
    hub.onConnect += { conn -> state.groupCalls.values.filter { conn.userId in (state.groups[it.groupId]?.members?.keys ?: emptySet()) }.forEach { hub.send(conn, stateOf(it)) } }
    hub.onClose += { conn -> state.groupCalls.values.toList().forEach { c -> conn.deviceId?.let { leave(c, conn.userId to it) } } }
}
