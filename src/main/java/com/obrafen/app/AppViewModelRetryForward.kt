package com.obrafen.app

/**
 * Re-sends a failed forward via its stored [AppViewModel.FailedForward] redo
 * closure. On failure this re-stores the same error + FailedForward, then
 * [AppViewModel.markFailed] marks the key as failed again.
 */
internal suspend fun retryForwardBody(ff: AppViewModel.FailedForward, fmid: String, model: AppViewModel) {
    try {
        ff.redo(fmid)
        // Success: drop the stored failed forward for this key.
        model.fwdDrop(fmid)
    } catch (e: Exception) {
        // Re-store the same error + FailedForward, then re-mark the key as failed.
        model.setChatError("Could not forward. Check your connection.")
        // Put back the same instance so its redo closure stays available for another retry.
        model.failedForwards[fmid] = ff
        model.markFailed(fmid)
    }
}
