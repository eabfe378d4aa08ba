/*
 * Keeps favourite ids as strings in a SharedPreferences set; until init runs, ids returns empty
 * and toggle returns false without saving.
 */
package com.obrafen.app

import android.content.Context
import android.content.SharedPreferences

// Favourite ids, stored locally in SharedPreferences (per device).
object LocalFavs {
    private var prefs: SharedPreferences? = null
    fun init(c: Context) { if (prefs == null) prefs = c.applicationContext.getSharedPreferences("wp_favs", Context.MODE_PRIVATE) }
    fun ids(): Set<Int> = (prefs?.getStringSet("ids", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()
    /** toggles membership; returns true if now favourited */
    fun toggle(id: Int): Boolean {
        val p = prefs ?: return false
        val s = (p.getStringSet("ids", emptySet()) ?: emptySet()).toMutableSet()
        // add returns false for an id already present, which then gets removed, so one call flips
        // membership.
        val nowFav = s.add(id.toString()); if (!nowFav) s.remove(id.toString())
        p.edit().putStringSet("ids", s).apply()
        return nowFav
    }
}
