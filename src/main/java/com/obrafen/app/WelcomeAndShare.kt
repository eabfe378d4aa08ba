package com.obrafen.app

import org.json.JSONArray

/**
 * Welcomes the members [added] to group [gid] when this device is its admin,
 * then shares the group's history with them. Both steps are best effort:
 * a failure in one does not stop the other.
 */
suspend fun AppViewModel.welcomeAndShare(gid: Int, added: JSONArray) {
    try { groupEngine?.welcomeIfAdmin(gid) } catch (_: Exception) {}
    try {
        // A non-integer entry in added throws, which skips sharing but never the welcome.
        groupEngine?.shareHistory(gid, (0 until added.length()).map { added.getInt(it) })
    } catch (_: Exception) {}
}
