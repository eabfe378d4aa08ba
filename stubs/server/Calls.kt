// Stand-in for the app's server (used by the tests and the start command): the ICE configuration a
// call asks for before every offer and answer (server.md 11.6). The 1:1 call frames themselves are
// relayed by the real-time hub (Realtime.kt, Hub.call).
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun callRoutes(app: Javalin, state: State) {
    // The coturn REST scheme: username "<expiry>:<userId>", credential HMAC-SHA1(secret, username).
    synchronized(state) { groupCallFrames(state) }
    val secret = synchronized(state) { state.randomHex(32) }.toByteArray()
    app.get("/api/turn") { ctx ->
        val user = synchronized(state) { state.caller(ctx).user }
        val username = "${Instant.now().epochSecond + 24 * 3600}:${user.id}"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }
        val credential = Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray()))
        val host = ctx.host()?.substringBefore(':') ?: "127.0.0.1"
        ctx.reply(JSONObject()
            .put("urls", JSONArray(listOf("turn:$host:3478?transport=udp", "stun:$host:3478")))
            .put("username", username).put("credential", credential))
    }
}
