package com.obrafen.app

import android.content.Context
import android.content.SharedPreferences

// Locked conversations: a flat string set in SharedPreferences "locked_chats", key "ids".
// Each entry is "c<id>" for a 1:1 conversation or "g<id>" for a group
// (groups come in as negative conversation ids). Device-local.
object LockedChats {
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("locked_chats", Context.MODE_PRIVATE)
    /**
     * A copy is returned, so callers cannot change the stored set.
     */
    fun load(ctx: Context): Set<String> = prefs(ctx).getStringSet("ids", emptySet())?.toSet() ?: emptySet()
    fun save(ctx: Context, ids: Set<String>) { prefs(ctx).edit().putStringSet("ids", ids).apply() }
    /**
     * Clears every key in "locked_chats", not just "ids".
     */
    fun clearAll(ctx: Context) { prefs(ctx).edit().clear().apply() }
    /**
     * Null and 0 are never locked; -7 checks "g7" and 7 checks "c7".
     */
    fun isLocked(ctx: Context, conversationId: Int?): Boolean =
        if (conversationId == null || conversationId == 0) false
        else (if (conversationId < 0) "g${-conversationId}" else "c$conversationId") in load(ctx)
}
