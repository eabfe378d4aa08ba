/*
 * Syncs pending messages into the model, then refreshes unread counts, stories and groups.
 */
package com.obrafen.app

internal class AppVisibleAction(
    private val engine: MessagingEngine,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // An exception stops the remaining steps and is dropped without notice.
        try {
            val fresh = engine.syncPending()
            fresh.forEach { model.applyIncoming(it) }
            model.refreshUnread()
            model.refreshStories()
            model.refreshGroups()
        } catch (e: Exception) {}
    }
}
