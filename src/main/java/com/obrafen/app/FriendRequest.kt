/*
 * Holds a request's id, username, display name and optional avatar URL.
 */
package com.obrafen.app

data class FriendRequest(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
)
