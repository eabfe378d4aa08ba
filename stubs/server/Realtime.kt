// Stand-in for the app's server (used by the tests and the start command): the real-time WebSocket hub at /ws.
package com.obrafen.stub

import io.javalin.Javalin
import io.javalin.websocket.WsContext
import org.eclipse.jetty.websocket.api.WriteCallback
import org.json.JSONArray
import org.json.JSONObject
import java.time.Duration
import java.time.Instant
import java.util.Timer
import kotlin.concurrent.schedule

/** A server-to-client frame `{type, payload}`. */
fun frame(type: String, payload: JSONObject): JSONObject = JSONObject().put("type", type).put("payload", payload)

/** One open socket. [deviceId] is null when a plain user token connected. */
class Conn(val ctx: WsContext, val userId: Int, val deviceId: Int?, val token: String)

/** An open 1:1 call, keyed by (caller, callee). */
class Call(val callId: String, val caller: Int, val callee: Int, val callerDevice: Int?) {
    var answeredDevice: Int? = null
}

/**
 * Live sockets, one per device, and the relay of client frames. Every method expects the state lock
 * to be held (the socket callbacks take it themselves).
 */
class Hub(private val state: State) {
    private val conns = LinkedHashMap<String, Conn>()   // ws session id → connection
    val calls = HashMap<Pair<Int, Int>, Call>()
    /** Handlers other areas add for client frame types (e.g. gcall_*): connection, payload. */
    val frameHandlers = HashMap<String, (Conn, JSONObject) -> Unit>()
    /** Run for each device socket that opens or closes (group calls send their snapshot, or drop the device). */
    val onConnect = ArrayList<(Conn) -> Unit>()
    val onClose = ArrayList<(Conn) -> Unit>()
    /** Who gets a `typing` frame without `toUserId` (conversation or group members); set by the chat/group areas. */
    var typingTargets: ((Int, JSONObject) -> Collection<Int>)? = null
    /** After a device's socket closes, its open 1:1 calls end with `call_hangup` unless it is back within this time. */
    @Volatile var hangupGraceMs = 15_000L
    private val timer = Timer("hub-grace", true)

    fun isOnline(deviceId: Int) = conns.values.any { it.deviceId == deviceId }
    fun isUserOnline(userId: Int) = conns.values.any { it.userId == userId }

    fun send(c: Conn, f: JSONObject): Boolean {
        if (!c.ctx.session.isOpen) return false
        c.ctx.session.remote.sendString(f.toString(), WriteCallback.NOOP)
        return true
    }

    /** Sends [f] to every live socket of the user except [exceptDevice]; returns how many got it. */
    fun push(userId: Int, f: JSONObject, exceptDevice: Int? = null): Int =
        conns.values.filter { it.userId == userId && (exceptDevice == null || it.deviceId != exceptDevice) }.count { send(it, f) }

    /** Sends [f] to one device's socket; false when it is not connected. */
    fun pushDevice(deviceId: Int, f: JSONObject): Boolean = conns.values.filter { it.deviceId == deviceId }.count { send(it, f) } > 0

    /** Sends `session_killed` to sockets whose token was revoked and closes them with 4001. */
    fun killRevoked(reason: String) {
        conns.values.filter { state.tokens[it.token]?.revoked != false }.forEach {
            send(it, frame("session_killed", JSONObject().put("reason", reason)))
            it.ctx.closeSession(4001, "session_killed")
            conns.remove(it.ctx.sessionId())
        }
    }

    fun connect(ctx: WsContext, token: String?) {
        val c = try {
            state.callerOf(token)
        } catch (e: ApiError) {
            if (e.extra.optBoolean("sessionKilled")) ctx.send(frame("session_killed", JSONObject().put("reason", "revoked")).toString())
            ctx.closeSession(if (e.extra.optBoolean("sessionKilled")) 4001 else 4401, e.message ?: "unauthorized")
            return
        }
        val deviceId = c.token.deviceId
        if (deviceId != null) {
            conns.values.filter { it.deviceId == deviceId }.forEach {
                conns.remove(it.ctx.sessionId())
                it.ctx.closeSession(4000, "replaced")
            }
            c.device?.lastSeenAt = Instant.now()
        }
        ctx.session.idleTimeout = Duration.ofMinutes(5)
        val conn = Conn(ctx, c.user.id, deviceId, c.token.token)
        conns[ctx.sessionId()] = conn
        onConnect.forEach { it(conn) }
    }

    fun closed(ctx: WsContext) {
        val c = conns.remove(ctx.sessionId()) ?: return
        val deviceId = c.deviceId ?: return
        state.devices[deviceId]?.lastSeenAt = Instant.now()
        if (!isOnline(deviceId)) onClose.forEach { it(c) }
        if (calls.values.none { it.callerDevice == deviceId || it.answeredDevice == deviceId }) return
        timer.schedule(hangupGraceMs) {
            synchronized(state) {
                if (isOnline(deviceId)) return@synchronized
                calls.values.filter { it.callerDevice == deviceId || it.answeredDevice == deviceId }.forEach { call ->
                    val (me, peer) = if (call.callerDevice == deviceId) call.caller to call.callee else call.callee to call.caller
                    push(peer, frame("call_hangup", JSONObject().put("toUserId", peer).put("fromUserId", me).put("fromDeviceId", deviceId)))
                    calls.remove(call.caller to call.callee)
                }
            }
        }
    }

    fun message(ctx: WsContext, text: String) {
        val conn = conns[ctx.sessionId()] ?: return
        if (state.tokens[conn.token]?.revoked != false) return killRevoked("revoked")
        val f = try { JSONObject(text) } catch (e: Exception) { return }
        val type = f.optString("type")
        val p = f.optJSONObject("payload") ?: JSONObject()
        frameHandlers[type]?.let { return it(conn, p) }
        when {
            type == "ping" -> send(conn, frame("pong", JSONObject()))
            type == "msg_received" -> conn.deviceId?.let { state.ack(it, p.optJSONArray("deliveryIds") ?: JSONArray()) }
            type == "typing" -> typing(conn, p)
            type.startsWith("call_") -> call(conn, type, p)
        }
    }

    private fun typing(conn: Conn, p: JSONObject) {
        val targets = if (p.has("toUserId")) listOf(p.optInt("toUserId")) else typingTargets?.invoke(conn.userId, p) ?: emptyList()
        val out = JSONObject(p.toString()).put("userId", conn.userId).put("typing", p.optBoolean("typing"))
        out.remove("toUserId")
        targets.filter { it != conn.userId }.toSet().forEach { push(it, frame("typing", out)) }
    }

    /** Sends to [device] if it is live, else to every socket of [userId]. */
    private fun deliver(userId: Int, device: Int?, f: JSONObject): Int =
        if (device != null && pushDevice(device, f)) 1 else push(userId, f)

    private fun call(conn: Conn, type: String, p: JSONObject) {
        val me = conn.userId
        val to = p.optInt("toUserId", 0)
        val callee = state.userById(to) ?: return
        val out = JSONObject(p.toString()).put("fromUserId", me).put("fromDeviceId", conn.deviceId ?: JSONObject.NULL)
        val asCaller = calls[me to to]
        val asCallee = calls[to to me]
        when (type) {
            "call_offer" -> {
                val call = calls.getOrPut(me to to) { Call(state.randomHex(10), me, to, conn.deviceId) }
                out.put("callId", call.callId)
                if (push(to, frame(type, out)) == 0) {
                    val woken = state.activeDevices(to).filter { it.fcmToken != null }
                    val caller = state.userById(me)
                    woken.forEach {
                        state.pushLog.add(it.id to JSONObject().put("kind", "call").put("callId", call.callId)
                            .put("isVideo", p.optBoolean("isVideo").toString()).put("title", caller?.displayName ?: caller?.username))
                    }
                    if (woken.isNotEmpty()) send(conn, frame("call_pushed", JSONObject().put("fromUserId", to)))
                }
            }
            "call_answer" -> {
                if (asCallee == null) {
                    push(to, frame(type, out))
                    return
                }
                asCallee.answeredDevice = conn.deviceId
                deliver(to, asCallee.callerDevice, frame(type, out))
                val stop = JSONObject().put("toUserId", me).put("fromUserId", to).put("fromDeviceId", asCallee.callerDevice ?: JSONObject.NULL)
                    .put("callId", asCallee.callId).put("reason", "answered_elsewhere")
                push(me, frame("call_hangup", stop), exceptDevice = conn.deviceId ?: -1)
            }
            else -> {
                when {
                    asCaller != null -> deliver(to, asCaller.answeredDevice, frame(type, out))
                    asCallee != null -> deliver(to, asCallee.callerDevice, frame(type, out))
                    else -> push(callee.id, frame(type, out))
                }
                if (type == "call_reject" || type == "call_busy" || type == "call_hangup") {
                    calls.remove(me to to)
                    calls.remove(to to me)
                    if (type == "call_reject" && asCallee != null) {
                        val stop = JSONObject().put("toUserId", me).put("fromUserId", to).put("fromDeviceId", asCallee.callerDevice ?: JSONObject.NULL)
                            .put("callId", asCallee.callId).put("reason", "rejected_elsewhere")
                        push(me, frame("call_hangup", stop), exceptDevice = conn.deviceId ?: -1)
                    }
                }
            }
        }
    }
}

fun realtimeRoutes(app: Javalin, state: State, isDown: () -> Boolean) {
    fun tokenOf(query: String?, header: String?) = query ?: header?.removePrefix("Bearer ")?.trim()
    app.wsBeforeUpgrade("/ws") { ctx ->
        if (isDown()) throw ApiError(503, "down")
        synchronized(state) { state.callerOf(tokenOf(ctx.queryParam("token"), ctx.header("Authorization"))) }
    }
    app.ws("/ws") { ws ->
        ws.onConnect { ctx -> synchronized(state) { state.hub.connect(ctx, tokenOf(ctx.queryParam("token"), ctx.header("Authorization"))) } }
        ws.onMessage { ctx -> synchronized(state) { state.hub.message(ctx, ctx.message()) } }
        ws.onClose { ctx -> synchronized(state) { state.hub.closed(ctx) } }
        ws.onError { ctx -> synchronized(state) { state.hub.closed(ctx) } }
    }
}
