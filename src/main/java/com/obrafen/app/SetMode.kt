/*
 * Applies the notification mode locally only once the API call succeeds.
 */
package com.obrafen.app

suspend fun AppViewModel.setMode(mode: String) {
    try { Api.setNotificationMode(mode); applyMode(mode) } catch (_: Exception) { setNotice("Could not change the mode. Check your connection.") }
}
