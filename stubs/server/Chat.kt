// Part of the stand-in server for tests (never shipped in the app): 1:1 messages and their metadata
// (server.md 5.3-5.15, the fan-out check of 4.10, the frames of 11), chat prefs (2.9, 2.10), the link
// preview (12.1) and reports (13).
package com.obrafen.stub

import io.javalin.Javalin
import io.javalin.http.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * What the server keeps of one 1:1 message: metadata only, never content (server.md 16.3 item 8).
 * [createdAt] and [expiresAt] are vars so a test can age a message (edit window, expiry).
 */
class ChatMsg(
    val id: Int, val convId: Int, val senderId: Int, val senderDeviceId: Int?, val clientId: String?,
    val type: String,                 // text | file | voice | call | system
    val systemEvent: String?,         // e.g. "disappear:86400" on system rows
    var createdAt: Instant,
    var expiresAt: Instant?,
) {
    var replyToId: Int? = null
    var isForwarded = false
    var isViewOnce = false
    var viewOnceOpenedAt: Instant? = null
    var mediaUrl: String? = null
    var thumbnailUrl: String? = null
    /** The outcome of a "call" row; no route makes call rows (nothing in the app asks for them, server.md 11.5). */
    var callOutcome: String? = null
    var editedAt: Instant? = null
    var deletedForEveryone = false
    val deletedFor = HashSet<Int>()
    var deliveredAt: Instant? = null
    var readAt: Instant? = null
    val reactions = LinkedHashMap<Int, String>()    // userId → emoji, one per user
    /** (deviceId, deliveryId) of every queued delivery made for it (the message and its edits). */
    val deliveries = ArrayList<Pair<Int, String>>()

    val delivered get() = deliveredAt != null || readAt != null
}

/** One user's pin, archive and unread mark on a chat or group (server.md 2.9). */
class ChatPrefRow {
    var pinnedAt: Instant? = null
    var archivedAt: Instant? = null
    var markedUnread = false
}

/** One `POST /api/reports`; [reporterId] is null when it was sent without a token. */
class Report(
    val id: Int, val reporterId: Int?, val username: String, val reportedUserId: Int?,
    val reason: String, val details: String, val context: String, val screenshots: List<ByteArray>,
    val createdAt: Instant = Instant.now(),
)

const val PIN_LIMIT = 5
private val EDIT_WINDOW: Duration = Duration.ofMinutes(15)
private val MESSAGE_TYPES = setOf("text", "file", "voice")

private fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
private fun Context.intParam(name: String): Int = pathParam(name).toIntOrNull() ?: throw ApiError(400, "bad $name")
private fun ok() = JSONObject().put("ok", true)

// ----- Helpers; they expect the state lock to be held. -----

/** The conversation [id] of [me]: 404 when there is none, 403 when [me] is not in it. */
fun State.chatFor(id: Int, me: Int): DirectChat {
    val ch = chats[id] ?: throw ApiError(404, "No such chat")
    if (!ch.has(me)) throw ApiError(403, "This is not your chat")
    return ch
}

/** A message of one of [me]'s conversations, with that conversation; 404 otherwise. */
private fun State.messageFor(id: Int, me: Int): Pair<ChatMsg, DirectChat> {
    val m = messages[id] ?: throw ApiError(404, "No such message")
    val ch = chats[m.convId]?.takeIf { it.has(me) } ?: throw ApiError(404, "No such message")
    return m to ch
}

/** Whether [me] still sees [m]: not cleared, not deleted for [me], not expired. */
fun State.visibleTo(m: ChatMsg, me: Int, at: Instant = Instant.now()): Boolean =
    m.id > (chats[m.convId]?.clearedUpTo?.get(me) ?: 0) && me !in m.deletedFor && m.expiresAt?.isAfter(at) != false

/** Removes the still-queued deliveries of [m] (not yet acked) from every device's queue. */
fun State.dropDeliveries(m: ChatMsg) {
    m.deliveries.groupBy({ it.first }, { it.second }).forEach { (deviceId, ids) ->
        val gone = ids.toSet()
        devices[deviceId]?.queue?.removeIf { it.deliveryId in gone }
    }
    m.deliveries.clear()
}

/** server.md 5.15: message rows whose timer ran out go, with their queued deliveries. */
fun State.purgeExpiredMessages() {
    val at = Instant.now()
    messages.values.filter { it.expiresAt?.isAfter(at) == false }.forEach {
        dropDeliveries(it)
        messages.remove(it.id)
    }
}

/** The devices a 1:1 send or edit by [sender] from device [fromDevice] must reach (server.md 4.10). */
fun State.fanOutTargets(sender: Int, fromDevice: Int, other: Int): Set<Pair<Int, Int>> =
    (activeDevices(other) + activeDevices(sender)).filter { it.id != fromDevice }.map { it.userId to it.id }.toSet()

/**
 * server.md 4.10: [deliveries] (`[{recipientUserId, recipientDeviceId, ciphertext}]`) must name each
 * device of [expected] exactly once. 400 for a malformed or repeated target, 409 `device_mismatch`
 * for a missing, extra, stale or revoked device. Returns (userId, deviceId, ciphertext) per target.
 */
fun State.checkFanOut(deliveries: JSONArray?, expected: Set<Pair<Int, Int>>): List<Triple<Int, Int, String>> {
    if (deliveries == null) throw ApiError(400, "deliveries missing")
    val out = (0 until deliveries.length()).map {
        val d = deliveries.getJSONObject(it)
        Triple(d.getInt("recipientUserId"), d.getInt("recipientDeviceId"), d.getString("ciphertext"))
    }
    val targets = out.map { it.first to it.second }
    if (targets.toSet().size != targets.size) throw ApiError(400, "A device is named twice in deliveries")
    if (targets.toSet() != expected) throw ApiError(409, "device_mismatch")
    return out
}

/** The Delivery of kind `message` (server.md 4.8) that carries [m] to one device. */
fun deliveryOf(m: ChatMsg, ciphertext: String): JSONObject = JSONObject()
    .put("kind", "message").put("id", m.id).put("conversationId", m.convId)
    .put("senderId", m.senderId).put("senderDeviceId", m.senderDeviceId ?: JSONObject.NULL)
    .put("createdAt", iso(m.createdAt)).put("ciphertext", ciphertext)
    .put("messageType", m.type).put("replyToId", m.replyToId ?: JSONObject.NULL)
    .put("isForwarded", m.isForwarded).put("isViewOnce", m.isViewOnce)
    .put("viewOnceOpenedAt", iso(m.viewOnceOpenedAt)).put("expiresAt", iso(m.expiresAt))

/** Queues one delivery per target and remembers them on [m]; connected devices get it live. */
private fun State.fanOut(m: ChatMsg, targets: List<Triple<Int, Int, String>>, payload: (String) -> JSONObject) {
    targets.forEach { (_, deviceId, ciphertext) -> m.deliveries.add(deviceId to enqueue(deviceId, payload(ciphertext))) }
}

/** Shows the chat again to whoever had it hidden, and tells them to reload their list. */
private fun State.unhide(ch: DirectChat) {
    val was = ch.hiddenFor.toList()
    ch.hiddenFor.clear()
    was.forEach { hub.push(it, frame("conversations_changed", JSONObject())) }
}

/**
 * Fills the last-message fields and the unread count of a §5.1 row ([State.chatRow]) from the
 * messages [me] still sees.
 */
fun State.fillLastMessage(row: JSONObject, ch: DirectChat, me: Int) {
    val at = Instant.now()
    val seen = messages.values.filter { it.convId == ch.id && visibleTo(it, me, at) }
    seen.maxByOrNull { it.id }?.let { last ->
        row.put("last_message_type", last.type).put("last_call_outcome", last.callOutcome ?: JSONObject.NULL)
            .put("last_deleted", last.deletedForEveryone).put("last_created_at", iso(last.createdAt))
            .put("last_sender_id", last.senderId)
    }
    row.put("unread_count", seen.count { it.senderId != me && it.type != "system" && it.readAt == null && !it.deletedForEveryone })
}

/** One row of the timeline (server.md 5.8), with a few extra fields the app may use. */
private fun timelineRow(m: ChatMsg): JSONObject = JSONObject()
    .put("id", m.id).put("message_type", m.type).put("system_event", m.systemEvent ?: JSONObject.NULL)
    .put("sender_id", m.senderId).put("created_at", iso(m.createdAt))
    .put("deleted_for_everyone", m.deletedForEveryone).put("read_at", iso(m.readAt)).put("delivered", m.delivered)
    .put("reactions", JSONArray(m.reactions.map { (u, e) -> JSONObject().put("userId", u).put("emoji", e) }))
    .put("reply_to_id", m.replyToId ?: JSONObject.NULL).put("is_forwarded", m.isForwarded)
    .put("is_view_once", m.isViewOnce).put("view_once_opened_at", iso(m.viewOnceOpenedAt))
    .put("edited", m.editedAt != null).put("expires_at", iso(m.expiresAt))

private fun sendReply(m: ChatMsg): JSONObject = JSONObject()
    .put("id", m.id).put("created_at", iso(m.createdAt)).put("delivered", m.delivered).put("expires_at", iso(m.expiresAt))

/** The FCM data the server would send the recipient's offline devices (it has no Google credentials: logged in [State.pushLog]). */
private fun State.logMessagePush(m: ChatMsg, to: Int) {
    val recipient = userById(to) ?: return
    val sender = userById(m.senderId)
    activeDevices(to).filter { it.fcmToken != null && !hub.isOnline(it.id) }.forEach {
        val data = JSONObject().put("conversationId", m.convId.toString())
        // Private mode: no kind (the phone shows "You have a new notification"); never any content.
        if (recipient.notificationMode != "private") data.put("kind", "message").put("title", sender?.displayName ?: sender?.username ?: "").put("body", "")
        pushLog.add(it.id to data)
    }
}

// ----- Routes -----

private fun send(state: State, ctx: Context): JSONObject {
    val b = ctx.jsonBody()
    synchronized(state) {
        state.purgeExpiredMessages()
        val (c, device) = state.deviceCaller(ctx)
        val me = c.user.id
        if (b.has("e2eVersion") && b.optInt("e2eVersion") != 2) throw ApiError(400, "Unsupported e2eVersion")
        val ch = state.chatFor(b.getInt("conversationId"), me)
        val other = ch.other(me)
        if (state.blockedEither(me, other) || state.userById(other) == null) throw ApiError(403, "You can't message this person")
        // A repeated send (lost response, retry) answers the first result and queues nothing new.
        val clientId = b.optString("clientId").trim().ifEmpty { null }
        clientId?.let { state.sentByClientId[me to it] }?.let { first ->
            return JSONObject(first.toString()).also { r -> state.messages[r.getInt("id")]?.let { r.put("delivered", it.delivered) } }
        }
        val type = if (b.isNull("messageType")) "text" else b.getString("messageType")
        if (type !in MESSAGE_TYPES) throw ApiError(400, "Unknown messageType")
        val targets = state.checkFanOut(b.optJSONArray("deliveries"), state.fanOutTargets(me, device.id, other))
        val at = now()
        val m = ChatMsg(state.newMessageId(), ch.id, me, device.id, clientId, type, null, at,
            ch.disappearAfter?.let { at.plusSeconds(it.toLong()) })
        m.replyToId = b.optInt("replyToId", 0).takeIf { it > 0 }
        m.isForwarded = b.optBoolean("isForwarded")
        m.isViewOnce = b.optBoolean("isViewOnce")
        if (type != "text") m.mediaUrl = b.optString("mediaUrl").ifEmpty { null }
        m.thumbnailUrl = b.optString("thumbnailUrl").ifEmpty { null }
        state.messages[m.id] = m
        state.fanOut(m, targets) { deliveryOf(m, it) }
        state.unhide(ch)
        state.logMessagePush(m, other)
        return sendReply(m).also { r -> clientId?.let { state.sentByClientId[me to it] = r } }
    }
}

private fun edit(state: State, ctx: Context): JSONObject {
    val id = ctx.intParam("messageId")
    val b = ctx.jsonBody()
    synchronized(state) {
        state.purgeExpiredMessages()
        val (c, device) = state.deviceCaller(ctx)
        val me = c.user.id
        val (m, ch) = state.messageFor(id, me)
        if (m.senderId != me) throw ApiError(403, "Only the sender can edit this message")
        if (m.deletedForEveryone) throw ApiError(400, "This message was deleted")
        if (m.type != "text" && m.type != "file") throw ApiError(400, "This message cannot be edited")
        if (Duration.between(m.createdAt, Instant.now()) > EDIT_WINDOW) throw ApiError(400, "Messages can only be edited for 15 minutes")
        val other = ch.other(me)
        if (state.blockedEither(me, other)) throw ApiError(403, "You can't message this person")
        val targets = state.checkFanOut(b.optJSONArray("deliveries"), state.fanOutTargets(me, device.id, other))
        val at = now()
        m.editedAt = at
        state.fanOut(m, targets) { ct ->
            JSONObject().put("kind", "edit").put("id", m.id).put("conversationId", m.convId)
                .put("senderId", me).put("senderDeviceId", device.id).put("createdAt", iso(at))
                .put("ciphertext", ct).put("messageType", m.type)
        }
        return ok().put("id", m.id).put("edited_at", iso(at))
    }
}

/** server.md 12.1 without the internet: see the route. */
private fun linkPreview(url: String, ownPort: Int): JSONObject {
    val uri = try { URI(url) } catch (e: Exception) { throw ApiError(400, "bad url") }
    val scheme = uri.scheme?.lowercase()
    val host = uri.host?.lowercase()
    if (url.length > 2000 || (scheme != "http" && scheme != "https") || host.isNullOrBlank()) throw ApiError(400, "bad url")
    val site = host.removePrefix("www.")
    val out = JSONObject().put("url", url).put("title", site).put("description", "").put("site", site)
    val loopback = host == "localhost" || host.startsWith("127.") || host == "[::1]" || host == "::1"
    if (scheme != "http" || !loopback || uri.port != ownPort) return out
    // A page of this same server: read its title and description (no redirects, small pages only).
    val html = try {
        val conn = uri.toURL().openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 3000
        conn.readTimeout = 5000
        try {
            if (conn.responseCode != 200 || conn.contentType?.startsWith("text/html") != true) null
            else conn.inputStream.use { String(it.readNBytes(256 * 1024), Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) { null } ?: return out
    fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
        .replace("&#39;", "'").replace("&amp;", "&").replace(Regex("\\s+"), " ").trim()
    fun meta(key: String): String? {
        val k = Regex.escape(key)
        return (Regex("<meta[^>]*(?:property|name)=[\"']$k[\"'][^>]*content=([\"'])(.*?)\\1", RegexOption.IGNORE_CASE).find(html)
            ?: Regex("<meta[^>]*content=([\"'])(.*?)\\1[^>]*(?:property|name)=[\"']$k[\"']", RegexOption.IGNORE_CASE).find(html))
            ?.groupValues?.get(2)?.let(::unescape)?.ifEmpty { null }
    }
    val title = meta("og:title") ?: Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        .find(html)?.groupValues?.get(1)?.let(::unescape)?.ifEmpty { null }
    title?.let { out.put("title", it.take(200)) }
    (meta("og:description") ?: meta("description"))?.let { out.put("description", it.take(500)) }
    meta("og:site_name")?.let { out.put("site", it.take(100)) }
    // Only an image already inline as a data URI is passed on; nothing else is fetched.
    meta("og:image")?.takeIf { it.startsWith("data:image/") }?.let { out.put("image", it) }
    return out
}

fun chatRoutes(app: Javalin, state: State) {
    synchronized(state) {
        // server.md 4.9: the first ack of a message by a device of the other user makes it delivered.
        state.onAck.add { deviceId, d ->
            val p = d.payload
            val m = if (p.optString("kind", "message") == "message") state.messages[p.optInt("id")] else null
            val by = state.devices[deviceId]?.userId
            if (m != null && by != null && by != m.senderId && m.deliveredAt == null) {
                m.deliveredAt = now()
                val status = JSONObject().put("conversationId", m.convId).put("messageIds", JSONArray().put(m.id)).put("status", "delivered")
                state.hub.push(m.senderId, frame("msg_status", status))
            }
        }
        // `typing` (and `recording`) frames naming a conversationId go to the other person of that chat.
        val groupTargets = state.hub.typingTargets
        state.hub.typingTargets = { me, p ->
            if (p.has("conversationId")) {
                val ch = state.chats[p.optInt("conversationId")]?.takeIf { it.has(me) }
                if (ch == null || state.blockedEither(me, ch.other(me))) emptyList() else listOf(ch.other(me))
            } else groupTargets?.invoke(me, p) ?: emptyList()
        }
        // [P] "recording" (a voice note being recorded; the app's onRecording has no transport yet):
        // relayed like typing as {conversationId|groupId, userId, recording}.
        state.hub.frameHandlers["recording"] = { conn, p ->
            val targets = if (p.has("toUserId")) listOf(p.optInt("toUserId")) else state.hub.typingTargets?.invoke(conn.userId, p) ?: emptyList()
            val out = JSONObject(p.toString()).put("userId", conn.userId).put("recording", p.optBoolean("recording"))
            out.remove("toUserId")
            targets.filter { it != conn.userId }.toSet().forEach { state.hub.push(it, frame("recording", out)) }
        }
        state.onAccountDeleted.add { id -> state.chatPrefs.keys.removeIf { it.first == id } }
    }
    // Expired messages also leave the per-device queues before they are read.
    app.before("/api/e2e/pending") { synchronized(state) { state.purgeExpiredMessages() } }

    // 5.3: hides the chat and its history for me; a later message shows the chat again.
    app.post("/api/chat/conversations/{id}/delete") { ctx ->
        val id = ctx.intParam("id")
        synchronized(state) {
            val c = state.caller(ctx)
            val ch = state.chatFor(id, c.user.id)
            ch.hiddenFor.add(c.user.id)
            state.messages.values.filter { it.convId == ch.id }.maxOfOrNull { it.id }?.let { ch.clearedUpTo[c.user.id] = it }
            state.hub.push(c.user.id, frame("conversations_changed", JSONObject()), c.token.deviceId)
        }
        ctx.reply(ok())
    }

    // 5.4: the messages so far leave my timeline; the chat stays in my list.
    app.post("/api/chat/conversations/{id}/clear") { ctx ->
        val id = ctx.intParam("id")
        synchronized(state) {
            val c = state.caller(ctx)
            val ch = state.chatFor(id, c.user.id)
            state.messages.values.filter { it.convId == ch.id }.maxOfOrNull { it.id }?.let { ch.clearedUpTo[c.user.id] = it }
            state.hub.push(c.user.id, frame("conversations_changed", JSONObject()), c.token.deviceId)
        }
        ctx.reply(ok())
    }

    // 5.5: the timer of both people, announced by a system row pushed as `system_message`.
    app.put("/api/chat/conversations/{id}/disappearing") { ctx ->
        val id = ctx.intParam("id")
        val b = ctx.jsonBody()
        if (!b.has("seconds")) throw ApiError(400, "seconds missing")
        val seconds = if (b.isNull("seconds")) null else b.getInt("seconds").takeIf { it != 0 }
        if (seconds != null && seconds < 0) throw ApiError(400, "seconds must be positive")
        val out = synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val ch = state.chatFor(id, me)
            if (state.blockedEither(me, ch.other(me))) throw ApiError(403, "You can't message this person")
            if (ch.disappearAfter == seconds) return@synchronized ok().put("disappear_after", seconds ?: JSONObject.NULL)
            ch.disappearAfter = seconds
            val m = ChatMsg(state.newMessageId(), ch.id, me, c.token.deviceId, null, "system", "disappear:${seconds ?: 0}", now(), null)
            state.messages[m.id] = m
            state.unhide(ch)
            val line = JSONObject().put("conversationId", ch.id).put("id", m.id).put("senderId", me)
                .put("event", m.systemEvent).put("createdAt", iso(m.createdAt))
            listOf(me, ch.other(me)).forEach { state.hub.push(it, frame("system_message", line)) }
            ok().put("disappear_after", seconds ?: JSONObject.NULL).put("id", m.id)
        }
        ctx.reply(out)
    }

    app.post("/api/chat/messages") { ctx -> ctx.reply(send(state, ctx)) }
    app.patch("/api/chat/messages/{messageId}") { ctx -> ctx.reply(edit(state, ctx)) }

    // 5.8: the newest `limit` rows I still see, oldest first.
    app.get("/api/chat/messages/{conversationId}") { ctx ->
        val id = ctx.intParam("conversationId")
        val limit = (ctx.queryParam("limit")?.toIntOrNull() ?: 60).coerceIn(1, 500)
        val out = synchronized(state) {
            state.purgeExpiredMessages()
            val me = state.caller(ctx).user.id
            val ch = state.chatFor(id, me)
            val at = Instant.now()
            JSONArray(state.messages.values.filter { it.convId == ch.id && state.visibleTo(it, me, at) }
                .sortedBy { it.id }.takeLast(limit).map(::timelineRow))
        }
        ctx.reply(JSONObject().put("messages", out))
    }

    // 5.9: the path id is the conversation id. Everything the other person sent me is read now.
    app.post("/api/chat/messages/{conversationId}/read") { ctx ->
        val id = ctx.intParam("conversationId")
        synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val ch = state.chatFor(id, me)
            val other = ch.other(me)
            val at = now()
            val read = state.messages.values.filter { it.convId == ch.id && it.senderId == other && it.type != "system" && it.readAt == null }
            read.forEach { it.readAt = at }
            if (read.isNotEmpty()) {
                val status = JSONObject().put("conversationId", ch.id).put("messageIds", JSONArray(read.map { it.id })).put("status", "read")
                state.hub.push(other, frame("msg_status", status))
                state.hub.push(me, frame("conversations_changed", JSONObject()), c.token.deviceId)
            }
        }
        ctx.reply(ok())
    }

    // 5.10: a recipient opened a view-once message; queued copies now carry viewOnceOpenedAt.
    app.post("/api/chat/messages/{messageId}/view-once-open") { ctx ->
        val id = ctx.intParam("messageId")
        synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val (m, ch) = state.messageFor(id, me)
            if (!m.isViewOnce) throw ApiError(400, "This is not a view-once message")
            if (m.senderId == me) throw ApiError(403, "Only the recipient opens it")
            if (m.viewOnceOpenedAt == null) {
                val at = now()
                m.viewOnceOpenedAt = at
                val ids = m.deliveries.map { it.second }.toSet()
                state.devices.values.flatMap { it.queue }.filter { it.deliveryId in ids && it.payload.optString("kind") == "message" }
                    .forEach { it.payload.put("viewOnceOpenedAt", iso(at)) }
                val f = frame("view_once_opened", JSONObject().put("conversationId", ch.id).put("messageId", m.id))
                state.hub.push(me, f, c.token.deviceId)
                state.hub.push(ch.other(me), f)
            }
        }
        ctx.reply(ok())
    }

    // 5.11: sender only; queued copies are dropped and both people's devices tombstone it.
    app.post("/api/chat/messages/{messageId}/delete-for-everyone") { ctx ->
        val id = ctx.intParam("messageId")
        synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val (m, ch) = state.messageFor(id, me)
            if (m.senderId != me) throw ApiError(403, "Only the sender can do this")
            if (m.type == "system") throw ApiError(400, "This message cannot be deleted")
            if (!m.deletedForEveryone) {
                m.deletedForEveryone = true
                m.reactions.clear()
                state.dropDeliveries(m)
                val f = frame("msg_deleted", JSONObject().put("conversationId", ch.id).put("messageId", m.id))
                state.hub.push(me, f, c.token.deviceId)
                state.hub.push(ch.other(me), f)
            }
        }
        ctx.reply(ok())
    }

    // 5.12: gone from my timeline only.
    app.post("/api/chat/messages/{messageId}/delete-for-me") { ctx ->
        val id = ctx.intParam("messageId")
        synchronized(state) {
            val me = state.caller(ctx).user.id
            state.messageFor(id, me).first.deletedFor.add(me)
        }
        ctx.reply(ok())
    }

    // 5.13 / 5.14: one reaction per person and message, pushed as `msg_reaction` (emoji null = removed).
    fun react(ctx: Context, emoji: String?) {
        val id = ctx.intParam("messageId")
        synchronized(state) {
            val c = state.caller(ctx)
            val me = c.user.id
            val (m, ch) = state.messageFor(id, me)
            if (!state.visibleTo(m, me)) throw ApiError(404, "No such message")
            if (emoji != null) {
                if (m.deletedForEveryone) throw ApiError(400, "This message was deleted")
                if (m.type == "system") throw ApiError(400, "You can't react to this")
                if (state.blockedEither(me, ch.other(me))) throw ApiError(403, "You can't message this person")
            }
            val before = m.reactions[me]
            if (emoji == null) m.reactions.remove(me) else m.reactions[me] = emoji
            if (before != emoji) {
                val f = frame("msg_reaction", JSONObject().put("conversationId", ch.id).put("messageId", m.id)
                    .put("userId", me).put("emoji", emoji ?: JSONObject.NULL))
                state.hub.push(me, f, c.token.deviceId)
                state.hub.push(ch.other(me), f)
            }
        }
        ctx.reply(ok())
    }
    app.post("/api/chat/messages/{messageId}/react") { ctx ->
        val emoji = ctx.jsonBody().optString("emoji").trim()
        if (emoji.isEmpty() || emoji.length > 64) throw ApiError(400, "Pick one emoji")
        react(ctx, emoji)
    }
    app.delete("/api/chat/messages/{messageId}/react") { ctx -> react(ctx, null) }

    // 2.9: my pins, archives and unread marks; "c" chats, "g" groups.
    app.get("/api/prefs/chats") { ctx ->
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            JSONArray(state.chatPrefs.filterKeys { it.first == me }.map { (k, p) ->
                JSONObject().put("kind", k.second).put("id", k.third).put("pinnedAt", iso(p.pinnedAt))
                    .put("archivedAt", iso(p.archivedAt)).put("markedUnread", p.markedUnread)
            })
        }
        ctx.reply(out)
    }

    // 2.10: fields left out stay as they are; at most PIN_LIMIT pinned chats and groups together.
    app.put("/api/prefs/chats/{kind}/{id}") { ctx ->
        val kind = when (ctx.pathParam("kind")) { "chat" -> "c"; "group" -> "g"; else -> throw ApiError(404, "Unknown kind") }
        val id = ctx.intParam("id")
        val b = ctx.jsonBody()
        val out = synchronized(state) {
            val me = state.caller(ctx).user.id
            // Groups are not on this server yet, so a group id is taken as it is.
            if (kind == "c") state.chatFor(id, me)
            val key = Triple(me, kind, id)
            val p = state.chatPrefs[key] ?: ChatPrefRow()
            val at = now()
            if (b.has("pinned")) {
                val pin = b.getBoolean("pinned")
                if (pin && p.pinnedAt == null && state.chatPrefs.count { it.key.first == me && it.value.pinnedAt != null } >= PIN_LIMIT) {
                    throw ApiError(409, "You can pin up to $PIN_LIMIT chats")
                }
                p.pinnedAt = if (pin) p.pinnedAt ?: at else null
            }
            if (b.has("archived")) b.getBoolean("archived").let { p.archivedAt = if (it) p.archivedAt ?: at else null }
            if (b.has("markedUnread")) p.markedUnread = b.getBoolean("markedUnread")
            if (p.pinnedAt == null && p.archivedAt == null && !p.markedUnread) state.chatPrefs.remove(key) else state.chatPrefs[key] = p
            JSONObject().put("kind", kind).put("id", id).put("pinnedAt", iso(p.pinnedAt))
                .put("archivedAt", iso(p.archivedAt)).put("markedUnread", p.markedUnread)
        }
        ctx.reply(out)
    }

    // 12.1. This server fetches nothing from the internet: a URL on this same loopback server is read
    // for its title and description; any other URL gets what its address tells (title and site = host).
    app.get("/api/link-preview") { ctx ->
        synchronized(state) { state.caller(ctx) }
        val url = ctx.queryParam("url")?.trim() ?: throw ApiError(400, "url missing")
        ctx.reply(linkPreview(url, ctx.req().localPort))   // outside the lock: a self-fetch may need it
    }

    // 13.1: stored as sent; a token is optional (reports may be anonymous).
    app.post("/api/reports") { ctx ->
        val reporter = if (ctx.header("Authorization").isNullOrBlank()) null else synchronized(state) { state.caller(ctx).user.id }
        if (!ctx.isMultipartFormData()) throw ApiError(400, "Send the report as a form")
        val reason = ctx.formParam("reason")?.trim().orEmpty()
        if (reason.isEmpty()) throw ApiError(400, "Choose a reason")
        val files = ctx.uploadedFiles("screenshots")
        if (files.size > 3) throw ApiError(400, "At most 3 screenshots")
        val shots = files.map { f ->
            if (f.size() > 10L * 1024 * 1024) throw ApiError(413, "A screenshot is too big")
            f.content().use { it.readAllBytes() }
        }
        val username = ctx.formParam("username")?.trim().orEmpty()
        val id = synchronized(state) {
            val r = Report(state.newReportId(), reporter, username, state.userByName(username)?.id, reason,
                ctx.formParam("details")?.trim().orEmpty(), ctx.formParam("context")?.trim().orEmpty(), shots)
            state.reports.add(r)
            r.id
        }
        ctx.reply(ok().put("id", id), 201)
    }
}
