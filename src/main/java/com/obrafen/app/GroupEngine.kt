package com.obrafen.app

import android.util.Base64
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** The group client. Groups keep their messages in the chat store under a conversation id of their own. */
class GroupEngine(private val myUserId: Int) {
    /** What this phone knows of each group's name, description and photo (the server never sees them). */
    private val states = HashMap<Int, GroupState>()

    fun state(gid: Int): GroupState? = synchronized(states) { states[gid] }

    /** The name and photo an invite link's preview showed, kept until the group's own state arrives. */
    suspend fun seedFromPreview(gid: Int, seed: JSONObject) {
        val picture = seed.optJSONObject("p")?.let { runCatching { MediaRef.from(it) }.getOrNull() }
        synchronized(states) { if (gid !in states) states[gid] = GroupState(seed.optString("n"), "", 0, 0, picture) }
    }

    /** The groups I am in, as the server lists them, named from what this phone knows. */
    suspend fun list(): List<GroupRow> {
        val arr = JSONObject(Api.request("GET", "/api/groups")).getJSONArray("groups")
        return (0 until arr.length()).map { i ->
            val g = arr.getJSONObject(i)
            val id = g.getInt("id")
            val st = state(id)
            GroupRow(
                id, st?.name?.ifBlank { null } ?: "Group", g.optString("role", "member"), g.optInt("memberCount"),
                null, g.optInt("unread"), st?.picture, st?.description ?: "",
                g.optString("lastMessageAt").takeIf { it.isNotEmpty() && it != "null" }?.let { Instant.parse(it).toEpochMilli() } ?: 0L,
                g.optLong("mutedUntil"),
            )
        }
    }

    companion object {
        /** A group's id as a conversation id in the store: negative, so it never meets a 1:1 chat's. */
        fun convOf(gid: Int): Int = -gid
        fun groupOf(convId: Int): Int = -convId

        /**
         * Opens an invite link's preview: base64 of a 12-byte IV and AES-GCM ciphertext, under the
         * 32-byte key that the link carries (base64url) after '#', which never reaches the server.
         * Null when either is missing or they do not fit.
         */
        fun openPreview(preview: String, fragmentKey: String): JSONObject? = runCatching {
            if (preview.isEmpty() || fragmentKey.isEmpty()) return null
            val key = Base64.decode(fragmentKey, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            val sealed = Base64.decode(preview, Base64.NO_WRAP)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            JSONObject(String(c.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8))
        }.getOrNull()
    }
}
