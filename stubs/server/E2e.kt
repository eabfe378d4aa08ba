// Stand-in for the app's server (used by the tests and the start command): E2E devices, prekeys, per-device queues, push tokens.
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/** One queued item for one device; [payload] is the Delivery object of server.md 4.8 without deliveryId. */
class Delivery(val deliveryId: String, val payload: JSONObject) {
    fun toJson(): JSONObject = JSONObject(payload.toString()).put("deliveryId", deliveryId)
}

class Device(
    val id: Int, val userId: Int, val registrationId: Int, val identityKey: String,
    var signedPreKey: JSONObject, val name: String?, val client: String?,
) {
    val preKeys = LinkedHashMap<Int, String>()  // keyId → publicKey, oldest first
    val queue = ArrayList<Delivery>()
    val linkedAt: Instant = Instant.now()
    var lastSeenAt: Instant? = null
    var revoked = false
    var fcmToken: String? = null

    fun addPreKeys(list: JSONArray?) {
        for (i in 0 until (list?.length() ?: 0)) {
            val k = list!!.getJSONObject(i)
            preKeys.putIfAbsent(k.getInt("keyId"), k.getString("publicKey"))
        }
    }
}

fun State.activeDevices(userId: Int): List<Device> = devices.values.filter { it.userId == userId && !it.revoked }

/**
 * Queues [payload] (a Delivery: kind message|edit|status, ...) for the device and sends it live as
 * `e2e_delivery` when the device is connected. Returns the delivery id. Hold the state lock.
 */
fun State.enqueue(deviceId: Int, payload: JSONObject): String {
    val d = devices[deviceId]?.takeIf { !it.revoked } ?: throw ApiError(409, "device_mismatch")
    val delivery = Delivery(newDeliveryId(), payload)
    d.queue.add(delivery)
    hub.pushDevice(deviceId, frame("e2e_delivery", delivery.toJson()))
    return delivery.deliveryId
}

/** Removes acked deliveries from the device's queue (idempotent) and tells [State.onAck]. Hold the lock. */
fun State.ack(deviceId: Int, ids: JSONArray) {
    val d = devices[deviceId] ?: return
    val wanted = (0 until ids.length()).map { ids.get(it).toString() }.toSet()
    val gone = d.queue.filter { it.deliveryId in wanted }
    d.queue.removeAll(gone.toSet())
    gone.forEach { g -> onAck.forEach { it(deviceId, g) } }
}

/** Revokes a device: drops its queue, prekeys and push token, kills its tokens and socket. Hold the lock. */
fun State.revokeDevice(d: Device, reason: String) {
    d.revoked = true
    d.queue.clear()
    d.preKeys.clear()
    d.fcmToken = null
    revokeTokens(reason) { it.deviceId == d.id }
}

fun e2eRoutes(app: Javalin, state: State) {
    app.post("/api/e2e/devices/register") { ctx ->
        val b = ctx.jsonBody()
        val reply = synchronized(state) {
            val c = state.caller(ctx)
            val spk = b.getJSONObject("signedPreKey")
            spk.getInt("keyId"); spk.getString("publicKey"); spk.getString("signature")
            val others = state.activeDevices(c.user.id).filter { it.id != c.token.deviceId }
            val replace = b.optBoolean("replaceExisting")
            if (others.isNotEmpty() && !replace && !b.optBoolean("addDevice")) throw ApiError(409, "link_required")
            if (replace) others.forEach { state.revokeDevice(it, "replaced") }
            val d = Device(
                state.newDeviceId(), c.user.id, b.getInt("registrationId"), b.getString("identityKey"), spk,
                b.optString("deviceName").ifEmpty { null }, b.optString("client").ifEmpty { null },
            )
            d.addPreKeys(b.optJSONArray("oneTimePreKeys"))
            state.devices[d.id] = d
            JSONObject().put("deviceId", d.id).put("token", state.issueToken(c.user.id, d.id).token)
        }
        ctx.reply(reply)
    }

    app.get("/api/e2e/devices") { ctx ->
        val ids = (ctx.queryParam("userIds") ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.toSet()
        val list = JSONArray()
        synchronized(state) {
            state.caller(ctx)
            state.devices.values.filter { it.userId in ids && !it.revoked }.forEach {
                list.put(JSONObject().put("userId", it.userId).put("deviceId", it.id).put("client", it.client ?: JSONObject.NULL))
            }
        }
        ctx.reply(JSONObject().put("devices", list))
    }

    app.post("/api/e2e/bundles") { ctx ->
        val b = ctx.jsonBody()
        val targets = b.optJSONArray("targets") ?: JSONArray()
        val identityOnly = b.optBoolean("identityOnly")
        val list = JSONArray()
        synchronized(state) {
            state.caller(ctx)
            for (i in 0 until targets.length()) {
                val t = targets.getJSONObject(i)
                val d = state.devices[t.optInt("deviceId")]
                if (d == null || d.revoked || d.userId != t.optInt("userId")) continue
                val o = JSONObject().put("userId", d.userId).put("deviceId", d.id).put("identityKey", d.identityKey)
                if (!identityOnly) {
                    o.put("registrationId", d.registrationId).put("signedPreKey", d.signedPreKey)
                    d.preKeys.keys.firstOrNull()?.let { o.put("preKey", JSONObject().put("keyId", it).put("publicKey", d.preKeys.remove(it))) }
                }
                list.put(o)
            }
        }
        ctx.reply(JSONObject().put("bundles", list))
    }

    app.get("/api/e2e/prekeys/count") { ctx ->
        val n = synchronized(state) { state.deviceCaller(ctx).second.preKeys.size }
        ctx.reply(JSONObject().put("count", n))
    }

    app.post("/api/e2e/prekeys") { ctx ->
        val b = ctx.jsonBody()
        val n = synchronized(state) {
            val d = state.deviceCaller(ctx).second
            d.addPreKeys(b.optJSONArray("oneTimePreKeys"))
            b.optJSONObject("signedPreKey")?.let { d.signedPreKey = it }
            d.preKeys.size
        }
        ctx.reply(JSONObject().put("count", n))
    }

    app.post("/api/e2e/devices/{deviceId}/revoke") { ctx ->
        synchronized(state) {
            val c = state.caller(ctx)
            val d = ctx.pathParam("deviceId").toIntOrNull()?.let { state.devices[it] }
            if (d == null || d.userId != c.user.id) throw ApiError(404, "not found")
            if (!d.revoked) state.revokeDevice(d, "device_revoked")
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    app.get("/api/e2e/devices/mine") { ctx ->
        val list = JSONArray()
        synchronized(state) {
            val c = state.caller(ctx)
            state.activeDevices(c.user.id).forEach {
                list.put(JSONObject().put("deviceId", it.id).put("name", it.name ?: JSONObject.NULL)
                    .put("client", it.client ?: JSONObject.NULL).put("isOnline", state.hub.isOnline(it.id))
                    .put("isThisDevice", it.id == c.token.deviceId)
                    .put("lastSeenAt", iso(it.lastSeenAt)).put("linkedAt", iso(it.linkedAt)))
            }
        }
        ctx.reply(JSONObject().put("devices", list))
    }

    app.get("/api/e2e/pending") { ctx ->
        val list = JSONArray()
        synchronized(state) { state.deviceCaller(ctx).second.queue.forEach { list.put(it.toJson()) } }
        ctx.reply(JSONObject().put("deliveries", list))
    }

    app.post("/api/e2e/ack") { ctx ->
        val ids = ctx.jsonBody().optJSONArray("deliveryIds") ?: JSONArray()
        synchronized(state) { state.ack(state.deviceCaller(ctx).second.id, ids) }
        ctx.reply(JSONObject().put("ok", true))
    }
}

fun pushRoutes(app: Javalin, state: State) {
    app.post("/api/push/fcm") { ctx ->
        val token = ctx.jsonBody().optString("token").trim()
        if (token.isEmpty()) throw ApiError(400, "token missing")
        synchronized(state) {
            val d = state.deviceCaller(ctx).second
            state.devices.values.filter { it.fcmToken == token }.forEach { it.fcmToken = null }
            d.fcmToken = token
        }
        ctx.reply(JSONObject().put("ok", true))
    }

    app.post("/api/push/fcm/remove") { ctx ->
        val token = ctx.jsonBody().optString("token").trim()
        synchronized(state) {
            val c = state.caller(ctx)
            state.devices.values.filter { it.userId == c.user.id && it.fcmToken == token }.forEach { it.fcmToken = null }
        }
        ctx.reply(JSONObject().put("ok", true))
    }
}
