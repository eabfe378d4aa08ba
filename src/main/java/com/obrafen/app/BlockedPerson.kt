/*
 * Immutable value for a blocked account, holding its numeric id, username and display name.
 */
package com.obrafen.app

data class BlockedPerson(val id: Int, val username: String, val displayName: String)
