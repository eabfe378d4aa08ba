package com.obrafen.app

/**
 * Answers any open history requests through the group engine. Failures are
 * ignored.
 */
suspend fun AppViewModel.fulfilHistory() {
    // With no group engine this does nothing.
    try { groupEngine?.fulfilHistoryRequests() } catch (_: Exception) {}
}
