package com.obrafen.app

import org.json.JSONException
import org.json.JSONObject

/**
 * The session credential (API token, user id and username) serialized to and from JSON
 * bytes, version 1.
 */
class VaultRoot(val token: String, val userId: Int, val username: String) {

    /**
     * The "v" field written here is not checked by from.
     */
    @Throws(JSONException::class)
    fun toBytes(): ByteArray = JSONObject()
        .put("v", 1)
        .put("token", token)
        .put("userId", userId)
        .put("username", username)
        .toString()
        .toByteArray(Charsets.UTF_8)

    companion object {
        @Throws(JSONException::class)
        fun from(b: ByteArray): VaultRoot {
            val j = JSONObject(String(b, Charsets.UTF_8))
            // A missing or mistyped token, userId or username throws JSONException.
            return VaultRoot(j.getString("token"), j.getInt("userId"), j.getString("username"))
        }
    }
}
