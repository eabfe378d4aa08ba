package com.obrafen.app

/**
 * Runs [block] for group [id], optionally marking the group screen busy while
 * it runs. With [reload] set the group's details are fetched again afterwards.
 * A failure is shown as the group error. After a reload or a failure the open
 * group's messages are read again.
 */
suspend fun AppViewModel.groupCall(
    busy: Boolean,
    ge: GroupEngine,
    id: Int,
    reload: Boolean = true,
    block: suspend (GroupEngine, Int) -> Unit,
) {
    // Reached after success or any caught Exception, so the busy flag is cleared either way.
    if (busy) groupBusy = true
    var refreshMessages = reload
    try {
        block(ge, id)
        if (reload) {
            // A failed reload is not shown as a group error.
            val fresh = runCatching { ge.group(id) }.getOrNull()
            if (fresh != null) {
                rememberNames(fresh)
            }
            // Keep the current details when the reload failed, and another open group's always.
            if (groupOpen == id) groupInfo = fresh ?: groupInfo
        }
    } catch (e: ApiException) {
        refreshMessages = true
        groupError = e.message ?: "That did not work."
    } catch (e: Exception) {
        refreshMessages = true
        groupError = "That did not work: ${e.message}"
    }
    if (busy) groupBusy = false
    // Messages are read only if the user still has this group open.
    if (refreshMessages && groupOpen == id) {
        groupMessages = engine?.store?.history(GroupEngine.convOf(id)).orEmpty()
    }
    // The group list is refreshed whatever the outcome.
    refreshGroups()
}
