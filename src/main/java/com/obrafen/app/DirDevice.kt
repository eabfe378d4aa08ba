/*
 * Holds a user id, a device id and an optional client string together.
 */
package com.obrafen.app

class DirDevice(
    val userId: Int, val deviceId: Int, val client: String?,
)
