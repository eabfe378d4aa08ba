// Stand-in for the app's server (used by the tests and the start command): groups (server.md 7).
// Membership and settings are kept in plain text; names, photos and messages stay sealed on the phones:
// the server stores group messages and the pairwise items between member devices as opaque blobs.
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

const val GROUP_LIMIT = 1000

/** One sealed group message; [kind] is the sender's plain hint ("msg", "meta", "state", "callkey"). */
class GroupMsg(
    val id: Int, val groupId: Int, val senderId: Int, val senderDeviceId: Int, val epoch: Int,
    val kind: String, val envelope: String, val clientId: String?, val createdAt: Instant = Instant.now(),
)

/** A pairwise item from one member device to another (a sender key, a welcome state, history). */
class GroupDirect(
    val id: Int, val groupId: Int, val senderId: Int, val senderDeviceId: Int,
    val toUserId: Int, val toDeviceId: Int, val kind: String, val ciphertext: String, val createdAt: Instant = Instant.now(),
)

class JoinRequest(val id: Int, val userId: Int, val createdAt: Instant = Instant.now())

/** A new member's device asking the others for the group's recent messages (G21). */
class HistoryRequest(val id: Int, val userId: Int, val deviceId: Int, val createdAt: Instant = Instant.now())

/** A group: its members with their roles, its settings, and what each member set for themselves. */
class Group(val id: Int) {
    val members = LinkedHashMap<Int, String>()   // user id → "admin" | "member", oldest first
    var epoch = 1
    val mutedUntil = HashMap<Int, Long>()        // user id → epoch ms
    var onlyAdminsPost = false
    var autoApprove = false
    var membersCanAdd = false
    var membersCanEditInfo = false
    var historyCount = 0
    var inviteCode: String? = null
    var preview: String? = null
    val requests = LinkedHashMap<Int, JoinRequest>()
    val historyRequests = LinkedHashMap<Int, HistoryRequest>()
    val joinedAfter = HashMap<Int, Int>()         // user id → newest message id when they joined
    val readUpTo = HashMap<Int, Int>()            // user id → newest message id they read
    val messages = ArrayList<GroupMsg>()
}

// Helpers below expect the state lock to be held.
private fun State.memberGroup(gid: Int, me: Int): Group =
    groups[gid]?.takeIf { me in it.members } ?: throw ApiError(403, "You are not in this group")

private fun Group.requireAdmin(me: Int) { if (members[me] != "admin") throw ApiError(403, "Only admins can do that") }

private fun Group.lastId() = messages.lastOrNull()?.id ?: 0

private fun Group.add(state: State, ids: Collection<Int>): List<Int> {
    val added = ids.filter { it !in members }
    if (members.size + added.size > GROUP_LIMIT) throw ApiError(400, "A group has at most $GROUP_LIMIT members")
    added.forEach { members[it] = "member"; joinedAfter[it] = lastId(); readUpTo[it] = lastId() }
    if (added.isNotEmpty()) {
        epoch++
        val f = frame("group_members_added", JSONObject().put("groupId", id).put("added", JSONArray(added)))
        members.keys.forEach { state.hub.push(it, f) }
    }
    return added
}

private fun Group.drop(state: State, userId: Int) {
    members.remove(userId)
    historyRequests.values.removeIf { it.userId == userId }
    epoch++
    if (members.isNotEmpty() && members.values.none { it == "admin" }) members[members.keys.first()] = "admin"
    members.keys.forEach { state.hub.push(it, frame("group_updated", JSONObject().put("groupId", id))) }
}

private fun State.usersNamed(names: JSONArray?, me: Int): List<Int> = (0 until (names?.length() ?: 0)).map { i ->
    val u = userByName(names!!.getString(i).trim().removePrefix("@")) ?: throw ApiError(404, "No one is called @${names.getString(i)}")
    if (blockedEither(u.id, me)) throw ApiError(403, "You can't add @${u.username}")
    u.id
}

private fun Group.json(me: Int): JSONObject = JSONObject().put("id", id).put("role", members[me]).put("memberCount", members.size)
    .put("epoch", epoch).put("mutedUntil", mutedUntil[me] ?: 0L).put("onlyAdminsPost", onlyAdminsPost)
    .put("autoApprove", autoApprove).put("membersCanAdd", membersCanAdd).put("membersCanEditInfo", membersCanEditInfo)
    .put("historyCount", historyCount)

private fun GroupMsg.json() = JSONObject().put("id", id).put("senderId", senderId).put("senderDeviceId", senderDeviceId)
    .put("epoch", epoch).put("kind", kind).put("envelope", envelope).put("createdAt", iso(createdAt))

fun groupRoutes(app: Javalin, state: State) {
    // G15, G16: this device's inbox across groups, and taking items out of it (before /{gid}, which would take "direct").
    app.get("/api/groups/direct") { ctx ->
        val out = synchronized(state) {
            val dev = state.caller(ctx).device?.id ?: throw ApiError(400, "a device token is needed")
            JSONArray(state.groupDirect.filter { it.toDeviceId == dev }.map {
                JSONObject().put("id", it.id).put("groupId", it.groupId).put("senderId", it.senderId)
                    .put("senderDeviceId", it.senderDeviceId).put("kind", it.kind).put("ciphertext", it.ciphertext).put("createdAt", iso(it.createdAt))
            })
        }
        ctx.reply(JSONObject().put("items", out))
    }
    app.post("/api/groups/direct/ack") { ctx ->
        val ids = ctx.jsonBody().optJSONArray("ids") ?: JSONArray()
        synchronized(state) {
            val dev = state.caller(ctx).device?.id ?: throw ApiError(400, "a device token is needed")
            val set = (0 until ids.length()).map { ids.getInt(it) }.toSet()
            state.groupDirect.removeIf { it.toDeviceId == dev && it.id in set }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G21: open history requests from other devices in my groups, and one answered (before /{gid} too).
    app.get("/api/groups/history-requests") { ctx ->
        val out = synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            JSONArray().also { a ->
                state.groups.values.filter { me in it.members }.forEach { g ->
                    g.historyRequests.values.filter { it.deviceId != c.device?.id && it.userId in g.members }.forEach { r ->
                        a.put(JSONObject().put("id", r.id).put("groupId", g.id).put("userId", r.userId).put("deviceId", r.deviceId).put("createdAt", iso(r.createdAt)))
                    }
                }
            }
        }
        ctx.reply(JSONObject().put("requests", out))
    }
    app.delete("/api/groups/history-requests/{id}") { ctx ->
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val id = ctx.pathParam("id").toInt()
            val g = state.groups.values.firstOrNull { id in it.historyRequests } ?: throw ApiError(404, "No such request")
            if (me !in g.members) throw ApiError(403, "You are not in this group")
            g.historyRequests.remove(id)
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G1: the groups I am in, with my role, settings and unread count.
    app.get("/api/groups") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONArray().also { a ->
                state.groups.values.filter { me in it.members }.forEach { g ->
                    val seen = maxOf(g.readUpTo[me] ?: 0, g.joinedAfter[me] ?: 0)
                    a.put(g.json(me).put("lastMessageId", g.lastId()).put("lastMessageAt", iso(g.messages.lastOrNull()?.createdAt))
                        .put("unread", g.messages.count { it.id > seen && it.kind == "msg" && it.senderId != me }))
                }
            }
        }
        ctx.reply(JSONObject().put("groups", out))
    }

    // G2: a new group of me (its admin) and the people named.
    app.post("/api/groups") { ctx ->
        val body = ctx.jsonBody()
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val ids = state.usersNamed(body.optJSONArray("usernames"), me)
            val g = Group(state.newGroupId()).also { state.groups[it.id] = it }
            g.members[me] = "admin"; g.joinedAfter[me] = 0
            val added = g.add(state, ids)
            JSONObject().put("id", g.id).put("epoch", g.epoch).put("added", JSONArray(added))
        }
        ctx.reply(out, 201)
    }

    // G3: the group with its members.
    app.get("/api/groups/{gid}") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.json(me).put("joinedAfter", g.joinedAfter[me] ?: 0).put("members", JSONArray().also { a ->
                g.members.forEach { (uid, role) -> state.users[uid]?.let { a.put(personJson(it).put("role", role)) } }
            })
        }
        ctx.reply(out)
    }

    // G4: deleted for everyone (admin).
    app.delete("/api/groups/{gid}") { ctx ->
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            state.groups.remove(g.id)
            state.groupDirect.removeIf { it.groupId == g.id }
            g.members.keys.forEach { state.hub.push(it, frame("group_removed", JSONObject().put("groupId", g.id))) }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G5: more members (admins, or anyone when members may add).
    app.post("/api/groups/{gid}/members") { ctx ->
        val body = ctx.jsonBody()
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            if (!g.membersCanAdd) g.requireAdmin(me)
            val added = g.add(state, state.usersNamed(body.optJSONArray("usernames"), me))
            JSONObject().put("added", JSONArray(added)).put("epoch", g.epoch)
        }
        ctx.reply(out)
    }

    // G6: someone removed (admin).
    app.delete("/api/groups/{gid}/members/{userId}") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            val uid = ctx.pathParam("userId").toInt()
            if (uid !in g.members) throw ApiError(404, "Not in this group")
            g.drop(state, uid)
            state.hub.push(uid, frame("group_removed", JSONObject().put("groupId", g.id)))
            JSONObject().put("epoch", g.epoch)
        }
        ctx.reply(out)
    }

    // G7: admin or member (admin).
    app.put("/api/groups/{gid}/members/{userId}/role") { ctx ->
        val role = ctx.jsonBody().optString("role")
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            val uid = ctx.pathParam("userId").toInt()
            if (uid !in g.members) throw ApiError(404, "Not in this group")
            if (role != "admin" && role != "member") throw ApiError(400, "role must be admin or member")
            g.members[uid] = role
            if (g.members.values.none { it == "admin" }) { g.members[uid] = "admin"; throw ApiError(400, "A group needs an admin") }
            g.members.keys.forEach { state.hub.push(it, frame("group_updated", JSONObject().put("groupId", g.id))) }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G8: I leave; the oldest member becomes admin when no admin is left.
    app.post("/api/groups/{gid}/leave") { ctx ->
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.drop(state, me)
            if (g.members.isEmpty()) state.groups.remove(g.id)
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G9: the group's settings (admin).
    app.patch("/api/groups/{gid}/settings") { ctx ->
        val b = ctx.jsonBody()
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            if (b.has("onlyAdminsPost")) g.onlyAdminsPost = b.getBoolean("onlyAdminsPost")
            if (b.has("autoApprove")) g.autoApprove = b.getBoolean("autoApprove")
            if (b.has("membersCanAdd")) g.membersCanAdd = b.getBoolean("membersCanAdd")
            if (b.has("membersCanEditInfo")) g.membersCanEditInfo = b.getBoolean("membersCanEditInfo")
            if (b.has("historyCount")) g.historyCount = b.getInt("historyCount").coerceIn(0, 100)
            g.members.keys.forEach { state.hub.push(it, frame("group_updated", JSONObject().put("groupId", g.id))) }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G10: muted until a moment (0 unmutes), for me only.
    app.put("/api/groups/{gid}/mute") { ctx ->
        val until = ctx.jsonBody().optLong("until")
        synchronized(state) {
            val me = state.caller(ctx).user.id
            state.memberGroup(ctx.pathParam("gid").toInt(), me).mutedUntil[me] = until
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G11: one sealed message for the whole group, for the epoch the sender knows.
    app.post("/api/groups/{gid}/messages") { ctx ->
        val b = ctx.jsonBody()
        val out = synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            val kind = b.optString("kind", "msg")
            val clientId = b.optString("clientId").ifEmpty { null }
            clientId?.let { id -> g.messages.firstOrNull { it.senderId == me && it.clientId == id } }?.let {
                return@synchronized JSONObject().put("id", it.id).put("createdAt", iso(it.createdAt))
            }
            if (b.optInt("epoch") != g.epoch) throw ApiError(409, "epoch_changed", JSONObject().put("epoch", g.epoch))
            if (kind == "msg" && g.onlyAdminsPost && g.members[me] != "admin") throw ApiError(403, "Only admins can send messages")
            if (kind == "state" && !g.membersCanEditInfo && g.members[me] != "admin") throw ApiError(403, "Only admins can edit the group info")
            val m = GroupMsg(state.newMessageId(), g.id, me, c.device?.id ?: 0, g.epoch, kind, b.getString("envelope"), clientId)
            g.messages.add(m)
            if (kind == "msg") g.readUpTo[me] = m.id
            val f = frame("group_message", JSONObject().put("groupId", g.id).put("id", m.id))
            g.members.keys.forEach { state.hub.push(it, f, exceptDevice = m.senderDeviceId) }
            JSONObject().put("id", m.id).put("createdAt", iso(m.createdAt))
        }
        ctx.reply(out, 201)
    }

    // G12: messages after an id, only those sent while I was in the group.
    app.get("/api/groups/{gid}/messages") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            val after = maxOf(ctx.queryParam("after")?.toIntOrNull() ?: 0, g.joinedAfter[me] ?: 0)
            val limit = (ctx.queryParam("limit")?.toIntOrNull() ?: 200).coerceIn(1, 500)
            JSONObject().put("epoch", g.epoch)
                .put("messages", JSONArray(g.messages.filter { it.id > after }.take(limit).map { it.json() }))
        }
        ctx.reply(out)
    }

    // G13: read up to a message.
    app.post("/api/groups/{gid}/read") { ctx ->
        val upTo = ctx.jsonBody().optInt("upTo")
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.readUpTo[me] = maxOf(g.readUpTo[me] ?: 0, upTo)
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // Who of the others has seen my messages (their read position is past them).
    app.get("/api/groups/{gid}/views") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            val ids = (ctx.queryParam("ids") ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.take(50)
            JSONObject().also { v -> ids.forEach { id -> v.put(id.toString(), g.members.keys.count { it != me && (g.readUpTo[it] ?: 0) >= id }) } }
        }
        ctx.reply(JSONObject().put("views", out))
    }

    // G14: pairwise items to member devices; a sender key must reach every member device but mine.
    app.post("/api/groups/{gid}/direct") { ctx ->
        val items = ctx.jsonBody().optJSONArray("items") ?: JSONArray()
        synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            val list = (0 until items.length()).map { items.getJSONObject(it) }
            if (list.any { it.optString("kind") == "skey" }) {
                val want = g.members.keys.flatMap { u -> state.activeDevices(u).map { u to it.id } }.filter { it.second != c.device?.id }.toSet()
                val got = list.filter { it.optString("kind") == "skey" }.map { it.getInt("userId") to it.getInt("deviceId") }.toSet()
                if (want != got) throw ApiError(409, "device_mismatch")
            }
            for (o in list) {
                val to = o.getInt("userId")
                if (to !in g.members) continue
                state.groupDirect.add(GroupDirect(state.newMessageId(), g.id, me, c.device?.id ?: 0, to, o.getInt("deviceId"),
                    o.getString("kind"), o.getString("ciphertext")))
                state.hub.pushDevice(o.getInt("deviceId"), frame("group_message", JSONObject().put("groupId", g.id)))
            }
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // G21: this device asks the group's other devices for its recent messages (push group_history_request).
    app.post("/api/groups/{gid}/history-requests") { ctx ->
        val out = synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val dev = c.device?.id ?: throw ApiError(400, "a device token is needed")
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            val r = g.historyRequests.values.firstOrNull { it.deviceId == dev }
                ?: HistoryRequest(state.newRequestId(), me, dev).also { g.historyRequests[it.id] = it }
            val f = frame("group_history_request", JSONObject().put("groupId", g.id))
            g.members.keys.forEach { state.hub.push(it, f, exceptDevice = dev) }
            JSONObject().put("id", r.id)
        }
        ctx.reply(out, 201)
    }

    // G17, G18: the group's one invite code with its sealed preview (admin); revoking it.
    app.post("/api/groups/{gid}/invite") { ctx ->
        val preview = ctx.jsonBody().optString("preview").ifEmpty { null }
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            g.inviteCode = state.randomHex(9); g.preview = preview
            JSONObject().put("code", g.inviteCode)
        }
        ctx.reply(out)
    }
    app.put("/api/groups/{gid}/invite") { ctx ->
        val preview = ctx.jsonBody().optString("preview").ifEmpty { null }
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            if (g.inviteCode != null) g.preview = preview
        }
        ctx.reply(JSONObject().put("ok", true))
    }
    app.delete("/api/groups/{gid}/invite") { ctx ->
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            g.inviteCode = null; g.preview = null
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    // 7.1: what an invite link shows before joining, and joining through it.
    fun State.byCode(code: String) = groups.values.firstOrNull { it.inviteCode == code } ?: throw ApiError(404, "This invite link does not work any more.")
    app.get("/api/groups/invite/{code}") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.byCode(ctx.pathParam("code"))
            JSONObject().put("groupId", g.id).put("alreadyMember", me in g.members)
                .put("pending", g.requests.values.any { it.userId == me }).put("autoApprove", g.autoApprove)
                .put("memberCount", g.members.size).put("preview", g.preview ?: JSONObject.NULL)
        }
        ctx.reply(out)
    }
    app.post("/api/groups/invite/{code}/join") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.byCode(ctx.pathParam("code"))
            when {
                me in g.members -> {}
                g.autoApprove -> g.add(state, listOf(me))
                g.requests.values.none { it.userId == me } -> {
                    val r = JoinRequest(state.newRequestId(), me).also { g.requests[it.id] = it }
                    g.members.filterValues { it == "admin" }.keys.forEach {
                        state.hub.push(it, frame("group_join_request", JSONObject().put("groupId", g.id).put("requestId", r.id)))
                    }
                }
            }
            JSONObject().put("alreadyMember", me in g.members).put("groupId", g.id)
        }
        ctx.reply(out)
    }

    // G19, G20: join requests (admin): the list, letting one in, declining one.
    app.get("/api/groups/{gid}/requests") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            JSONArray(g.requests.values.mapNotNull { r -> state.users[r.userId]?.let { personJson(it).put("userId", it.id).put("id", r.id).put("createdAt", iso(r.createdAt)) } })
        }
        ctx.reply(out)
    }
    app.post("/api/groups/{gid}/requests/{requestId}/{action}") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val g = state.memberGroup(ctx.pathParam("gid").toInt(), me)
            g.requireAdmin(me)
            val r = g.requests.remove(ctx.pathParam("requestId").toInt()) ?: throw ApiError(404, "No such request")
            when (ctx.pathParam("action")) {
                "approve" -> JSONObject().put("added", JSONArray(g.add(state, listOf(r.userId)))).put("epoch", g.epoch)
                "decline" -> JSONObject().put("ok", true)
                else -> { g.requests[r.id] = r; throw ApiError(404, "Unknown action") }
            }
        }
        ctx.reply(out)
    }
}
