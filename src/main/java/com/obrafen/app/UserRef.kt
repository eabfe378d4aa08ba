/*
 * Bundles a user's numeric id, username, display name and optional avatar URL into one value
 * compared field by field.
 */
package com.obrafen.app

data class UserRef(val id: Int, val username: String, val displayName: String, val avatarUrl: String?)
