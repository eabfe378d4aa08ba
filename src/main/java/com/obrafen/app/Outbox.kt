/*
 * Keeps unsent messages on disk in no-backup storage. Each entry is a folder named by its key that
 * holds the payload file, plus a sibling key.json that describes it. save writes the payload first
 * and then the metadata. list reads every json file back, and delete removes both the folder and
 * the json. Every call to save or list first checks ok: when it fails, save does nothing and list
 * returns an empty list.
 */
package com.obrafen.app

import android.content.Context
import android.net.Uri

/** 未送出队列：把还没确认送达的消息落盘 */
object Outbox {
    private fun root(ctx: Context) = java.io.File(java.io.File(ctx.noBackupFilesDir, "normal-mode"), "unsent")
    private fun ok(ctx: Context) = MemoryImages.diskOk && SavedSignIn.exists(ctx.applicationContext as android.app.Application)

    fun save(ctx: Context, key: String, convId: Int, groupId: Int, kind: String, label: String, sizeText: String, meta: org.json.JSONObject, bytes: ByteArray?, from: Uri?, fileName: String?) {
        if (!ok(ctx)) return
        // Any I/O or JSON failure is swallowed. If neither bytes nor from is given, no payload is
        // written, so list will later skip the entry.
        runCatching {
            val dir = root(ctx)
            val sub = java.io.File(dir, key).apply { mkdirs() }
            // Keeps the payload inside the key folder. For example, "a/b.png" becomes "a_b.png",
            // names longer than 120 characters are cut, and "." or ".." fall back to data.bin.
            val fname = (fileName ?: "data.bin").replace('/', '_').take(120).let { if (it == "." || it == "..") "data.bin" else it }
            val out = java.io.File(sub, fname)
            if (bytes != null) out.writeBytes(bytes)
            else if (from != null) ctx.contentResolver.openInputStream(from)?.use { inp -> out.outputStream().use { inp.copyTo(it) } }
            // dataName stores the cleaned-up name, so list rebuilds the exact payload path.
            java.io.File(dir, "$key.json").writeText(
                org.json.JSONObject().put("key", key).put("conv", convId).put("group", groupId)
                    .put("kind", kind).put("label", label).put("size", sizeText).put("meta", meta).put("dataName", fname).toString()
            )
        }
    }

    /**
     * The trailing let {} makes the function return Unit instead of a Result.
     */
    fun delete(ctx: Context, key: String) = runCatching {
        val dir = root(ctx)
        java.io.File(dir, key).deleteRecursively()
        java.io.File(dir, "$key.json").delete()
    }.let {}

    class Item(val key: String, val convId: Int, val groupId: Int, val kind: String, val label: String, val sizeText: String, val meta: org.json.JSONObject, val data: java.io.File)
    fun list(ctx: Context): List<Item> {
        if (!ok(ctx)) return emptyList()
        val dir = root(ctx)
        val out = mutableListOf<Item>()
        /**
         * listFiles returns null when the folder does not exist, so nothing is listed then.
         */
        dir.listFiles { f -> f.name.endsWith(".json") }?.forEach { f ->
            runCatching {
                val j = org.json.JSONObject(f.readText())
                val key = j.getString("key")
                val data = java.io.File(java.io.File(dir, key), j.getString("dataName"))
                // Entries whose payload file is missing are skipped, and unreadable json is
                // dropped by runCatching.
                if (data.exists()) out.add(Item(key, j.getInt("conv"), j.getInt("group"),
                    j.getString("kind"), j.getString("label"), j.getString("size"), j.getJSONObject("meta"), data))
            }
        }
        return out
    }
}
