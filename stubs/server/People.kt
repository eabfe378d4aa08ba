// Stand-in for the app's server (used by the tests and the start command): friends, blocking, people search and 1:1 conversations.
package com.obrafen.stub

import io.javalin.Javalin
import io.javalin.http.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/** A friend request from [from] waiting for [to] to accept or decline (or for [from] to cancel). */
class PendingRequest(val id: Int, val from: Int, val to: Int)

/** The one conversation of two users; both see the same [id]. */
class DirectChat(val id: Int, val a: Int, val b: Int) {
    /** Users who do not see it in their list (deleted it, or never got a message); a new message shows it again. */
    val hiddenFor = HashSet<Int>()
    var disappearAfter: Int? = null    // seconds, null = off
    /** user → the newest message id they cleared or deleted; older rows are hidden from them. */
    val clearedUpTo = HashMap<Int, Int>()

    fun has(user: Int) = user == a || user == b
    fun other(me: Int) = if (me == a) b else a
}

private fun pair(x: Int, y: Int) = if (x < y) x to y else y to x

// Helpers below expect the state lock to be held.
fun State.areFriends(x: Int, y: Int) = pair(x, y) in friendships
fun State.blocked(blocker: Int, target: Int) = (blocker to target) in blocks
fun State.blockedEither(x: Int, y: Int) = blocked(x, y) || blocked(y, x)
fun State.chatBetween(x: Int, y: Int): DirectChat? = chats.values.firstOrNull { it.has(x) && it.has(y) && x != y }

/**
 * Whether [viewer] may see [owner]'s online state and last seen, as the owner's `lastSeen` privacy
 * says (server.md 2.11; "friends" unless changed).
 */
fun State.presenceVisible(viewer: Int, owner: Int): Boolean {
    if (viewer == owner) return true
    return when (users[owner]?.lastSeenPrivacy) {
        "everyone" -> true
        "nobody" -> false
        else -> areFriends(viewer, owner)
    }
}

/** The latest time any device of the user was seen. */
fun State.lastSeenOf(userId: Int): Instant? = devices.values.filter { it.userId == userId }.mapNotNull { it.lastSeenAt }.maxOrNull()

/** The user shape of server.md 6: id, username, display_name, avatar_url. */
fun personJson(u: User): JSONObject = JSONObject().put("id", u.id).put("username", u.username)
    .put("display_name", u.displayName ?: JSONObject.NULL).put("avatar_url", u.avatarUrl ?: JSONObject.NULL)

/**
 * One row of `GET /api/chat/conversations` as [me] sees it; the last-message fields and the unread
 * count come from the messages area ([fillLastMessage]).
 */
fun State.chatRow(ch: DirectChat, me: Int, other: User): JSONObject {
    val visible = presenceVisible(me, other.id)
    return JSONObject().put("id", ch.id)
        .put("other_user_id", other.id).put("other_username", other.username)
        .put("other_display_name", other.displayName ?: JSONObject.NULL)
        .put("other_avatar_url", other.avatarUrl ?: JSONObject.NULL)
        .put("last_message_type", JSONObject.NULL).put("last_call_outcome", JSONObject.NULL)
        .put("last_deleted", false).put("last_created_at", JSONObject.NULL).put("last_sender_id", JSONObject.NULL)
        .put("unread_count", 0)
        .put("other_is_online", visible && hub.isUserOnline(other.id))
        .put("other_last_seen", if (visible) iso(lastSeenOf(other.id)) else JSONObject.NULL)
        .put("disappear_after", ch.disappearAfter ?: JSONObject.NULL)
        .also { fillLastMessage(it, ch, me) }
}

/** Sends an empty `{type, payload:{}}` frame to the user's sockets, except the device that made the change. */
private fun State.tell(userId: Int, type: String, exceptDevice: Int? = null) {
    hub.push(userId, frame(type, JSONObject()), exceptDevice)
}

private fun Context.intParam(name: String): Int = pathParam(name).toIntOrNull() ?: throw ApiError(400, "bad $name")

private fun ok() = JSONObject().put("ok", true)

fun peopleRoutes(app: Javalin, state: State) {
    synchronized(state) {
        state.onAccountDeleted.add { id ->
            val touched = HashSet<Int>()
            state.friendships.filter { id == it.first || id == it.second }.forEach {
                state.friendships.remove(it)
                touched += if (it.first == id) it.second else it.first
            }
            state.friendRequests.values.filter { it.from == id || it.to == id }.forEach {
                state.friendRequests.remove(it.id)
                touched += if (it.from == id) it.to else it.from
            }
            state.blocks.removeIf { it.first == id || it.second == id }
            touched.forEach { state.tell(it, "friends_changed") }
        }
    }

    app.get("/api/friends") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONArray(state.friendships.filter { me == it.first || me == it.second }
                .mapNotNull { state.userById(if (it.first == me) it.second else it.first) }
                .map { personJson(it).put("is_online", state.presenceVisible(me, it.id) && state.hub.isUserOnline(it.id)) })
        }
        ctx.reply(out)
    }

    // Exact, case-insensitive username; never myself or someone who blocked me.
    app.get("/api/friends/search") { ctx ->
        val q = (ctx.queryParam("q") ?: "").trim().removePrefix("@")
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            val found = if (q.isEmpty()) null else state.userByName(q)?.takeIf { it.id != me && !state.blocked(it.id, me) }
            JSONArray().also { a -> found?.let { a.put(personJson(it)) } }
        }
        ctx.reply(out)
    }

    app.post("/api/friends/requests") { ctx ->
        val name = ctx.jsonBody().optString("username").trim()
        val out = synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val them = state.userByName(name) ?: throw ApiError(404, "No user with that username")
            if (them.id == me) throw ApiError(400, "You can't add yourself")
            if (state.blocked(me, them.id)) throw ApiError(403, "You blocked this person. Unblock them first.")
            if (state.blocked(them.id, me)) throw ApiError(403, "You can't add this person")
            if (state.areFriends(me, them.id)) throw ApiError(409, "You are already friends")
            if (state.friendRequests.values.any { it.from == me && it.to == them.id }) throw ApiError(409, "You already sent a request")
            // They already asked me: this makes us friends.
            val theirs = state.friendRequests.values.firstOrNull { it.from == them.id && it.to == me }
            val reply = if (theirs != null) {
                state.friendRequests.remove(theirs.id)
                state.friendships.add(pair(me, them.id))
                ok().put("friends", true)
            } else {
                val r = PendingRequest(state.newRequestId(), me, them.id)
                state.friendRequests[r.id] = r
                ok().put("id", r.id)
            }
            state.tell(them.id, "friends_changed")
            state.tell(me, "friends_changed", c.token.deviceId)
            reply
        }
        ctx.reply(out)
    }

    // The id is the request id (what 6.6 takes); the other fields describe the other person.
    fun requests(ctx: Context, incoming: Boolean) {
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONArray(state.friendRequests.values.filter { if (incoming) it.to == me else it.from == me }.mapNotNull { r ->
                state.userById(if (incoming) r.from else r.to)?.let { personJson(it).put("user_id", it.id).put("id", r.id) }
            })
        }
        ctx.reply(out)
    }
    app.get("/api/friends/requests/incoming") { ctx -> requests(ctx, true) }
    app.get("/api/friends/requests/outgoing") { ctx -> requests(ctx, false) }

    app.post("/api/friends/requests/{requestId}/{action}") { ctx ->
        val id = ctx.intParam("requestId")
        val action = ctx.pathParam("action")
        synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val r = state.friendRequests[id]?.takeIf { it.from == me || it.to == me }
                ?: throw ApiError(404, "This request is no longer there")
            when (action) {
                "accept" -> {
                    if (r.to != me) throw ApiError(403, "Only the person asked can accept")
                    state.friendships.add(pair(r.from, r.to))
                }
                "decline", "reject" -> if (r.to != me) throw ApiError(403, "Only the person asked can decline")
                "cancel" -> if (r.from != me) throw ApiError(403, "Only the sender can cancel")
                else -> throw ApiError(400, "Unknown action")
            }
            state.friendRequests.remove(r.id)
            state.tell(if (r.from == me) r.to else r.from, "friends_changed")
            state.tell(me, "friends_changed", c.token.deviceId)
        }
        ctx.reply(ok())
    }

    app.delete("/api/friends/{userId}") { ctx ->
        val id = ctx.intParam("userId")
        synchronized(state) {
            val c = state.caller(ctx)
            if (state.friendships.remove(pair(c.user.id, id))) {
                state.tell(id, "friends_changed")
                state.tell(c.user.id, "friends_changed", c.token.deviceId)
            }
        }
        ctx.reply(ok())
    }

    // A directed block: ends the friendship and pending requests, hides the chat from the blocker's
    // list and refuses new chats and requests between the pair.
    app.post("/api/chat/block/{userId}") { ctx ->
        val id = ctx.intParam("userId")
        synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            state.userById(id) ?: throw ApiError(404, "No such user")
            if (id == me) throw ApiError(400, "You can't block yourself")
            state.blocks.add(me to id)
            val unfriended = state.friendships.remove(pair(me, id))
            val dropped = state.friendRequests.values.removeIf { (it.from == me && it.to == id) || (it.from == id && it.to == me) }
            if (unfriended || dropped) state.tell(id, "friends_changed")
            state.tell(me, "friends_changed", c.token.deviceId)
            state.tell(me, "conversations_changed", c.token.deviceId)
        }
        ctx.reply(ok())
    }

    app.post("/api/chat/unblock/{userId}") { ctx ->
        val id = ctx.intParam("userId")
        synchronized(state) {
            val c = state.caller(ctx)
            if (state.blocks.remove(c.user.id to id)) {
                state.tell(c.user.id, "friends_changed", c.token.deviceId)
                state.tell(c.user.id, "conversations_changed", c.token.deviceId)
            }
        }
        ctx.reply(ok())
    }

    app.get("/api/chat/blocked") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONArray(state.blocks.filter { it.first == me }.mapNotNull { state.userById(it.second) }.map {
                JSONObject().put("id", it.id).put("username", it.username).put("display_name", it.displayName ?: JSONObject.NULL)
            })
        }
        ctx.reply(JSONObject().put("blocked", out))
    }

    app.get("/api/chat/block-status/{userId}") { ctx ->
        val id = ctx.intParam("userId")
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONObject().put("blocked", state.blocked(me, id)).put("blockedMe", state.blocked(id, me))
        }
        ctx.reply(out)
    }

    // My chats, except hidden ones and ones with someone I blocked. The client sorts.
    app.get("/api/chat/conversations") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONArray(state.chats.values.filter { it.has(me) && me !in it.hiddenFor && !state.blocked(me, it.other(me)) }
                .mapNotNull { ch -> state.userById(ch.other(me))?.let { state.chatRow(ch, me, it) } })
        }
        ctx.reply(out)
    }

    // The existing conversation with that user, or a new one. A new chat stays hidden for the other
    // person until the first message; asking again shows a chat I had deleted.
    app.post("/api/chat/conversations") { ctx ->
        val name = ctx.jsonBody().optString("username").trim()
        val id = synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val them = state.userByName(name) ?: throw ApiError(404, "No user with that username")
            if (them.id == me) throw ApiError(400, "You can't chat with yourself")
            if (state.blocked(me, them.id)) throw ApiError(403, "You blocked this person. Unblock them first.")
            if (state.blocked(them.id, me)) throw ApiError(403, "You can't message this person")
            var ch = state.chatBetween(me, them.id)
            val changed = if (ch == null) {
                ch = DirectChat(state.newChatId(), me, them.id).also { it.hiddenFor.add(them.id) }
                state.chats[ch.id] = ch
                true
            } else {
                ch.hiddenFor.remove(me)
            }
            if (changed) state.tell(me, "conversations_changed", c.token.deviceId)
            ch.id
        }
        ctx.reply(JSONObject().put("id", id))
    }
}
