/*
 * Immutable data for one group row, compared by value; mutedUntil defaults to 0 and mentioned to
 * false.
 */
package com.obrafen.app

data class GroupRow(
    val id: Int, val name: String, val role: String, val memberCount: Int,
    val last: ChatMessage?, val unread: Int, val picture: MediaRef?,
    val description: String, val sortKey: Long,
    val mutedUntil: Long = 0L,
    val mentioned: Boolean = false
)
