/*
 * Holds a user's id, username, display name, optional avatar URL and online flag.
 */
package com.obrafen.app

data class Friend(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val online: Boolean,
)
