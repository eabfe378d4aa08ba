package com.obrafen.app

/**
 * Runs a story action with [eng], then reloads the story list from the engine.
 * Failures are shown as a notice; the busy state is cleared in every case.
 */
internal suspend fun AppViewModel.storyAction(eng: MessagingEngine, block: suspend (MessagingEngine) -> Unit) {
    try {
        block(eng)
        // Reached only when the block did not throw, so a failed action keeps the previous list.
        stories = eng.stories()
    } catch (e: ApiException) {
        // The server code is matched exactly; other codes are shown raw after a prefix.
        notice = if (e.message == "too_many_statuses")
            "You have too many stories running. Delete one first."
        else "Could not post: ${e.message}"
    } catch (e: IllegalStateException) {
        notice = e.message
    } catch (e: Exception) {
        notice = "Could not post. Check your connection."
    } finally {
        storyBusy = null
    }
}
