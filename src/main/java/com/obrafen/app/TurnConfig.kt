package com.obrafen.app

import org.json.JSONObject

/** ICE servers for one call: the STUN/TURN urls with the credentials the server minted. */
class TurnConfig(val urls: List<String>, val username: String?, val credential: String?) {
    companion object {
        /** `GET /api/turn`: fresh credentials, asked for before every offer and answer. */
        suspend fun fetch(): TurnConfig {
            val d = JSONObject(Api.request("GET", "/api/turn"))
            val urls = d.getJSONArray("urls").let { a -> (0 until a.length()).map { a.getString(it) } }
            check(urls.isNotEmpty()) { "No ICE servers" }
            return TurnConfig(urls, d.str("username"), d.str("credential"))
        }
    }
}
