/*
 * Keeps the last 50 messages of each conversation as a UTF-8 JSON array, in one blob per
 * conversation through SavedSignIn. Saves and drops run on a background daemon thread, while load
 * reads on the caller's thread. Each step first checks that the disk is usable and a saved sign-in
 * exists. Load gives null when the blob is missing or does not parse.
 */
package com.obrafen.app

import android.app.Application
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** The last messages of each conversation, kept on disk so a thread can be shown before it loads. */
object MsgDisk {
    private val io = Executors.newSingleThreadExecutor { Thread(it, "msg-disk").apply { isDaemon = true } }
    private val app get() = ObrafenApp.instance
    /** Whether there is anywhere durable to write. */
    private fun ok() = MemoryImages.diskOk && SavedSignIn.exists(app)

    @Volatile var epoch = 0
    fun save(conv: Int, list: List<ChatMessage>) {
        if (!ok() || list.isEmpty()) return
        val tail = list.takeLast(50)
        io.execute { runCatching {
            // Checked again because sign-in or disk state can change before the queued write runs.
            if (!ok()) return@runCatching
            val arr = JSONArray().apply { tail.forEach { put(it.toJson()) } }
            SavedSignIn.saveBlob(app, "m_$conv.bin", arr.toString().toByteArray(Charsets.UTF_8))
        } }
    }

    fun load(conv: Int): List<ChatMessage>? {
        if (!ok()) return null
        val raw = SavedSignIn.loadBlob(app, "m_$conv.bin") ?: return null
        return runCatching {
            val arr = JSONArray(String(raw, Charsets.UTF_8))
            List(arr.length()) { ChatMessage.from(arr.getJSONObject(it)) }
        }.getOrNull()
    }

    fun drop(conv: Int) = io.execute { runCatching { SavedSignIn.dropBlob(app, "m_$conv.bin") } }
}
