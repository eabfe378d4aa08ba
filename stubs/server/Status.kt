// Stand-in for the app's server (used by the tests and the start command): statuses, the 24-hour
// stories of server.md 8 (audience, post with per-device deliveries, feed, views, delete, mutes).
package com.obrafen.stub

import io.javalin.Javalin
import io.javalin.http.Context
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

/** One status: metadata and the media URL only; the content travels sealed in its deliveries. */
class StatusPost(val id: Int, val userId: Int, val kind: String, val mediaUrl: String?, val createdAt: Instant, var expiresAt: Instant) {
    /** Who viewed it, in order. */
    val viewers = LinkedHashSet<Int>()
    /** (deviceId, deliveryId) of every queued delivery made for it. */
    val deliveries = ArrayList<Pair<Int, String>>()
}

val STATUS_LIFETIME: Duration = Duration.ofHours(24)
/** Live statuses one user may have at a time. */
const val MAX_LIVE_STATUSES = 30

private fun Context.intParam(name: String): Int = pathParam(name).toIntOrNull() ?: throw ApiError(400, "bad $name")
private fun ok() = JSONObject().put("ok", true)

// Helpers below expect the state lock to be held.

/** Every active device of my friends (not blocked either way), plus my own other devices (8.1). */
fun State.statusAudience(me: Int, fromDevice: Int): Set<Pair<Int, Int>> {
    val friends = friendships.filter { me == it.first || me == it.second }.map { if (it.first == me) it.second else it.first }
        .filter { !blockedEither(me, it) && userById(it) != null }
    return (friends.flatMap { activeDevices(it) } + activeDevices(me)).filter { it.id != fromDevice }.map { it.userId to it.id }.toSet()
}

/** Drops a status's deliveries that are still waiting in queues. */
private fun State.dropDeliveries(s: StatusPost) {
    s.deliveries.groupBy({ it.first }, { it.second }).forEach { (deviceId, ids) ->
        val gone = ids.toSet()
        devices[deviceId]?.queue?.removeIf { it.deliveryId in gone }
    }
    s.deliveries.clear()
}

/** The expiry job: statuses past [StatusPost.expiresAt] go, with their pending deliveries. */
fun State.purgeExpiredStatuses() {
    val at = Instant.now()
    statuses.values.filter { !it.expiresAt.isAfter(at) }.forEach { dropDeliveries(it); statuses.remove(it.id) }
}

private fun State.ownStatus(id: Int, me: Int): StatusPost {
    val s = statuses[id] ?: throw ApiError(404, "No such status")
    if (s.userId != me) throw ApiError(403, "This is not your status")
    return s
}

fun statusRoutes(app: Javalin, state: State) {
    synchronized(state) {
        state.onAccountDeleted.add { id ->
            state.statuses.values.filter { it.userId == id }.forEach { state.dropDeliveries(it); state.statuses.remove(it.id) }
            state.statusMutes.removeIf { it.first == id || it.second == id }
        }
    }
    // Expired statuses also leave the per-device queues before they are read.
    app.before("/api/e2e/pending") { synchronized(state) { state.purgeExpiredStatuses() } }

    // 8.1
    app.get("/api/status/audience") { ctx ->
        val out = JSONArray()
        synchronized(state) {
            val (c, device) = state.deviceCaller(ctx)
            state.statusAudience(c.user.id, device.id).forEach { (u, d) -> out.put(JSONObject().put("userId", u).put("deviceId", d)) }
        }
        ctx.reply(JSONObject().put("devices", out))
    }

    // 8.2: checked against the audience exactly; one delivery of kind "status" per device, pushed live.
    app.post("/api/status") { ctx ->
        val b = ctx.jsonBody()
        val reply = synchronized(state) {
            state.purgeExpiredStatuses()
            val (c, device) = state.deviceCaller(ctx)
            val me = c.user.id
            val kind = b.optString("kind")
            if (kind !in setOf("text", "image", "video")) throw ApiError(400, "Unknown kind")
            val url = b.optString("mediaUrl").ifEmpty { null }
            if (kind != "text" && url == null) throw ApiError(400, "mediaUrl missing")
            if (url != null && !FILE_URL.matches(url)) throw ApiError(400, "Bad mediaUrl")
            if (state.statuses.values.count { it.userId == me } >= MAX_LIVE_STATUSES) throw ApiError(400, "too_many_statuses")
            val targets = state.checkFanOut(b.optJSONArray("deliveries"), state.statusAudience(me, device.id))
            val at = Instant.now().truncatedTo(ChronoUnit.MILLIS)
            val s = StatusPost(state.newStatusId(), me, kind, url, at, at.plus(STATUS_LIFETIME))
            state.statuses[s.id] = s
            targets.forEach { (_, deviceId, ciphertext) ->
                val d = JSONObject().put("kind", "status").put("statusId", s.id).put("senderId", me)
                    .put("senderDeviceId", device.id).put("createdAt", iso(s.createdAt))
                    .put("statusExpiresAt", iso(s.expiresAt)).put("ciphertext", ciphertext)
                s.deliveries.add(deviceId to state.enqueue(deviceId, d))
            }
            JSONObject().put("id", s.id).put("createdAt", iso(s.createdAt)).put("expiresAt", iso(s.expiresAt))
        }
        ctx.reply(reply)
    }

    // 8.3: live statuses of my friends and mine, oldest first.
    app.get("/api/status/feed") { ctx ->
        val out = JSONArray()
        synchronized(state) {
            state.purgeExpiredStatuses()
            val me = state.caller(ctx).user.id
            state.statuses.values.filter { it.userId == me || (state.areFriends(me, it.userId) && !state.blockedEither(me, it.userId)) }
                .forEach { s ->
                    out.put(JSONObject().put("id", s.id).put("user_id", s.userId).put("media_url", s.mediaUrl ?: JSONObject.NULL)
                        .put("viewed", me in s.viewers).put("view_count", if (s.userId == me) s.viewers.size else 0)
                        .put("muted", (me to s.userId) in state.statusMutes)
                        .put("created_at", iso(s.createdAt)).put("expires_at", iso(s.expiresAt)))
                }
        }
        ctx.reply(JSONObject().put("statuses", out))
    }

    // 8.4: idempotent; the owner's own views are not counted.
    app.post("/api/status/{id}/view") { ctx ->
        val id = ctx.intParam("id")
        synchronized(state) {
            state.purgeExpiredStatuses()
            val me = state.caller(ctx).user.id
            val s = state.statuses[id] ?: throw ApiError(404, "No such status")
            if (s.userId != me) {
                if (!state.areFriends(me, s.userId) || state.blockedEither(me, s.userId)) throw ApiError(403, "Not your friend's status")
                s.viewers.add(me)
            }
        }
        ctx.reply(ok())
    }

    // 8.5
    app.get("/api/status/{id}/views") { ctx ->
        val id = ctx.intParam("id")
        val out = JSONArray()
        synchronized(state) {
            state.purgeExpiredStatuses()
            val s = state.ownStatus(id, state.caller(ctx).user.id)
            s.viewers.mapNotNull { state.userById(it) }.forEach { out.put(personJson(it)) }
        }
        ctx.reply(JSONObject().put("views", out))
    }

    // 8.6
    app.delete("/api/status/{id}") { ctx ->
        val id = ctx.intParam("id")
        synchronized(state) {
            val s = state.ownStatus(id, state.caller(ctx).user.id)
            state.dropDeliveries(s)
            state.statuses.remove(s.id)
        }
        ctx.reply(ok())
    }

    // 8.7
    app.post("/api/status/mutes") { ctx ->
        val b = ctx.jsonBody()
        synchronized(state) {
            val me = state.caller(ctx).user.id
            val who = b.getInt("userId")
            if (b.optBoolean("muted")) state.statusMutes.add(me to who) else state.statusMutes.remove(me to who)
        }
        ctx.reply(ok())
    }
}
