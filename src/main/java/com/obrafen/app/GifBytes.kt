package com.obrafen.app

/* Downloads a GIF's bytes through the backend proxy. */
internal suspend fun gifBytes(id: String): ByteArray =
    Api.call("GET", "/api/gifs/media?u=$id", null).bytes
