package com.obrafen.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Group catch-up: after a short delay, asks the group engine to receive
 * each group in turn, then refreshes the groups list.
 */
internal suspend fun AppViewModel.loadGroupsAfterDelay(ids: List<Int>, eng: GroupEngine) {
    delay(800)
    for ((n, id) in ids.withIndex()) {
        // A failing group must not stop the remaining ones from being received.
        try {
            // The second argument is true only for the first id in the list, and a failure there
            // doesn't stop later groups.
            eng.receive(id, n == 0)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
        }
    }
    // Only refresh if this engine is still the current one.
    if (groupEngine === eng && groupsLoaded) refreshGroups()
}
