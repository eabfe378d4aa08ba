/*
 * Turns a user id, username and two key byte arrays into version-2 JSON bytes and back, with
 * toBytes and from as inverses and the keys carried as standard Base64 text.
 */
package com.obrafen.app

import java.util.Base64
import org.json.JSONObject

/**
 * Vault Password remember-me key: the derived record/name keys serialized to and from
 * JSON bytes, version 2.
 */
class VaultRootV2(
    val userId: Int,
    val username: String,
    val recordKey: ByteArray,
    val nameKey: ByteArray,
) {
    fun toBytes(): ByteArray = JSONObject()
        .put("v", 2)
        .put("userId", userId)
        .put("username", username)
        .put("rk", Base64.getEncoder().encodeToString(recordKey))
        .put("nk", Base64.getEncoder().encodeToString(nameKey))
        .toString()
        .toByteArray(Charsets.UTF_8)

    companion object {
        fun from(b: ByteArray): VaultRootV2 {
            val j = JSONObject(String(b, Charsets.UTF_8))
            // optInt yields 0 when v is absent, so input without v, or version-1 root JSON
            // carrying v=1, fails here with IllegalArgumentException.
            require(j.optInt("v") == 2) { "not a password vault" }
            return VaultRootV2(
                j.getInt("userId"),
                j.getString("username"),
                Base64.getDecoder().decode(j.getString("rk")),
                Base64.getDecoder().decode(j.getString("nk")),
            )
        }
    }
}
