// Stand-in for the app's server (used by the tests and the start command): the zero-knowledge vault.
package com.obrafen.stub

import io.javalin.Javalin
import org.json.JSONObject

class Record(val bytes: ByteArray, val version: Int)

/** One vault per user: an opaque root found by [vaultId], and opaque records found by name. */
class Vault(val userId: Int, var vaultId: String, var root: ByteArray) {
    var version = 1
    val records = HashMap<String, Record>()
}

private fun conflict(current: Int) = ApiError(409, "version_conflict", JSONObject().put("version", current))

fun vaultRoutes(app: Javalin, state: State) {
    fun State.vaultById(id: String) = vaults.values.firstOrNull { it.vaultId == id }
    fun State.myVault(userId: Int) = vaults[userId] ?: throw ApiError(404, "no_vault")

    app.post("/api/vault/open") { ctx ->
        val id = ctx.jsonBody().optString("vaultId")
        val reply = synchronized(state) {
            val v = state.vaultById(id) ?: throw ApiError(404, "not found")
            JSONObject().put("root", b64(v.root)).put("version", v.version)
        }
        ctx.reply(reply)
    }

    app.post("/api/vault/create") { ctx ->
        val body = ctx.jsonBody()
        val id = body.getString("vaultId")
        val root = unb64(body.getString("root"))
        val reply = synchronized(state) {
            val me = state.caller(ctx).user.id
            if (state.vaults.containsKey(me)) throw ApiError(409, "vault_exists")
            if (state.vaultById(id) != null) throw ApiError(409, "vault_id_taken")
            val v = Vault(me, id, root).also { state.vaults[me] = it }
            JSONObject().put("version", v.version)
        }
        ctx.reply(reply, 201)
    }

    app.put("/api/vault/root") { ctx ->
        val body = ctx.jsonBody()
        val reply = synchronized(state) {
            val v = state.myVault(state.caller(ctx).user.id)
            if (body.getInt("baseVersion") != v.version) throw conflict(v.version)
            v.root = unb64(body.getString("root"))
            v.version++
            JSONObject().put("version", v.version)
        }
        ctx.reply(reply)
    }

    app.put("/api/vault/rekey") { ctx ->
        val body = ctx.jsonBody()
        val reply = synchronized(state) {
            val v = state.myVault(state.caller(ctx).user.id)
            if (body.getInt("baseVersion") != v.version) throw conflict(v.version)
            val newId = body.getString("vaultId")
            val holder = state.vaultById(newId)
            if (holder != null && holder !== v) throw ApiError(409, "vault_id_taken")
            v.root = unb64(body.getString("root"))
            v.vaultId = newId
            v.version++
            JSONObject().put("version", v.version)
        }
        ctx.reply(reply)
    }

    app.delete("/api/vault") { ctx ->
        synchronized(state) { state.vaults.remove(state.caller(ctx).user.id) }
        ctx.reply(JSONObject().put("ok", true))
    }

    app.get("/api/vault/records/{name}") { ctx ->
        val rec = synchronized(state) {
            state.myVault(state.caller(ctx).user.id).records[ctx.pathParam("name")] ?: throw ApiError(404, "not found")
        }
        ctx.header("X-Version", rec.version.toString()).contentType("application/octet-stream").result(rec.bytes)
    }

    app.put("/api/vault/records/{name}") { ctx ->
        val base = ctx.header("X-Base-Version")?.trim()?.let { it.toIntOrNull() ?: throw ApiError(400, "bad X-Base-Version") } ?: 0
        val bytes = ctx.bodyAsBytes()
        val reply = synchronized(state) {
            val v = state.myVault(state.caller(ctx).user.id)
            val name = ctx.pathParam("name")
            val current = v.records[name]?.version ?: 0
            if (base != current) throw conflict(current)
            v.records[name] = Record(bytes, current + 1)
            JSONObject().put("version", current + 1)
        }
        ctx.reply(reply)
    }

    app.delete("/api/vault/records/{name}") { ctx ->
        synchronized(state) { state.vaults[state.caller(ctx).user.id]?.records?.remove(ctx.pathParam("name")) }
        ctx.reply(JSONObject().put("ok", true))
    }

    app.post("/api/vault/batch") { ctx ->
        val puts = ctx.jsonBody().optJSONArray("puts") ?: throw ApiError(400, "puts missing")
        val items = (0 until puts.length()).map { i ->
            val p = puts.getJSONObject(i)
            Triple(p.getString("key"), p.getInt("baseVersion"), unb64(p.getString("data")))
        }
        if (items.map { it.first }.toSet().size != items.size) throw ApiError(400, "duplicate key in batch")
        val reply = synchronized(state) {
            val v = state.myVault(state.caller(ctx).user.id)
            for ((key, base) in items) {
                val current = v.records[key]?.version ?: 0
                if (base != current) throw ApiError(409, "version_conflict", JSONObject().put("key", key).put("version", current))
            }
            val versions = JSONObject()
            for ((key, base, data) in items) {
                v.records[key] = Record(data, base + 1)
                versions.put(key, base + 1)
            }
            JSONObject().put("versions", versions)
        }
        ctx.reply(reply)
    }
}
