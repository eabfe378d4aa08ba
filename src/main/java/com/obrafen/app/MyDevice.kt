package com.obrafen.app

/** A device signed into this account. */
data class MyDevice(
    val deviceId: Int,
    val name: String?,
    val client: String?,
    val online: Boolean,
    val thisDevice: Boolean,
    val lastSeenAt: String?,
    val linkedAt: String?,
)
