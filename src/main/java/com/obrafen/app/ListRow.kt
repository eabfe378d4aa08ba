package com.obrafen.app

/** a row in the unified conversation list - a 1:1 conversation or a group */
internal class ListRow(val key: String, val ts: Long, val pinnedAt: Long, val archived: Boolean, val markedUnread: Boolean, val conv: Conversation? = null, val group: GroupRow? = null, val locked: Boolean = false)
