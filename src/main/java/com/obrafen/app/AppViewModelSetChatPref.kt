package com.obrafen.app

import kotlinx.coroutines.delay

/**
 * Saves a pin / archive / mark-unread change to the server. If the server write fails, the prefs
 * are rolled back to the given snapshot and a notice is shown for a moment.
 */
suspend fun AppViewModel.setChatPref(
    group: Boolean,
    id: Int,
    pinned: Boolean?,
    archived: Boolean?,
    markedUnread: Boolean?,
    before: Map<String, Api.ChatPref>,
) {
    try {
        Api.setChatPref(group, id, pinned, archived, markedUnread)
    } catch (e: ApiException) {
        // Persist failed — put it back the way it was so the UI stays honest.
        setChatPrefs(before); setNotice(e.message)
        // The server's message is shown as-is, then cleared after 3.5 seconds.
        delay(3500L); setNotice(null)
    } catch (e: Exception) {
        // Any other exception counts as no connection; the prefs are rolled back the same way.
        setChatPrefs(before); setNotice("No connection - could not save that")
        delay(3500L); setNotice(null)
    }
}
