package com.obrafen.app

/** The signed-in user, as the server describes it (Api.login / Api.me). */
data class Profile(
    val id: Int,
    val username: String,
    val displayName: String,
    val avatarUrl: String?,
    val notificationMode: String?,
)
