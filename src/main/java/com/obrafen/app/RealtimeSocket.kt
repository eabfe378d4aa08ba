package com.obrafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The live connection to the server (`/ws` on BASE): frames `{type, payload}` go to [onFrame] on
 * [scope]; a dropped link is opened again after a pause, or at once by [kick]; [onConnected] runs on each connect.
 */
class RealtimeSocket(
    private val scope: CoroutineScope,
    private val token: () -> String?,
    private val onFrame: suspend (type: String, payload: JSONObject) -> Unit,
    /** Each time the link is up: what arrived while it was down is fetched here. */
    private val onConnected: suspend () -> Unit = {},
) {
    private val http = OkHttpClient()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var closed = false
    private var retry: Job? = null

    val connected: Boolean get() = ws != null

    fun open() {
        val t = token() ?: return
        if (closed || ws != null) return
        val url = BASE.replaceFirst("http", "ws") + "/ws"
        ws = http.newWebSocket(Request.Builder().url(url).header("Authorization", "Bearer $t").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { scope.launch { onConnected() } }
                override fun onMessage(webSocket: WebSocket, text: String) {
                    val f = runCatching { JSONObject(text) }.getOrNull() ?: return
                    scope.launch { onFrame(f.optString("type"), f.optJSONObject("payload") ?: JSONObject()) }
                }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket, code)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = dropped(webSocket, 0)
            })
    }

    private fun dropped(socket: WebSocket, code: Int) {
        if (ws === socket) ws = null
        // 4001: this token was revoked; 4000: another socket took this device's place.
        if (closed || code == 4001 || code == 4000) return
        retry?.cancel()
        retry = scope.launch { delay(3_000); open() }
    }

    /** Sends a frame; false when there is no connection. */
    fun send(type: String, payload: JSONObject): Boolean =
        ws?.send(JSONObject().put("type", type).put("payload", payload).toString()) ?: false

    /** The network came back: reconnect now ([force] drops a link that may be stale). */
    fun kick(force: Boolean) {
        if (force) ws?.cancel()
        ws = if (force) null else ws
        retry?.cancel()
        open()
    }

    fun close() {
        closed = true
        retry?.cancel()
        ws?.close(1000, null)
        ws = null
    }
}
