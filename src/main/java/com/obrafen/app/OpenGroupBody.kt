package com.obrafen.app

/** Background refresh of a group conversation's timeline and info: shows what
 *  the local store already has, loads the group's info, then tries to pull
 *  anything new and reloads the timeline if the group is still open.
 */
internal suspend fun openGroupBody(vm: AppViewModel, eng: MessagingEngine, gid: Int, ge: GroupEngine) {
    try {
        val msgs = eng.store.history(GroupEngine.convOf(gid))
        // Local history is shown before any network call, and only if this group is still the open
        // one.
        if (vm.groupOpen == gid) { vm.setGroupMessages(msgs); vm.markGroupRead(gid) }
        val gi = ge.group(gid)
        vm.rememberNames(gi)
        if (vm.groupOpen == gid) vm.setGroupInfo(gi)
        // A failed receive still falls through to the reload from the store below.
        runCatching { ge.receive(gid) }
        // The group may have been closed during the receive; then the timeline is left alone.
        if (vm.groupOpen != gid) return
        val latest = eng.store.history(GroupEngine.convOf(gid))
        vm.setGroupMessages(latest)
        vm.markGroupRead(gid)
    } catch (e: Exception) {
        vm.setGroupError("Could not open this group: ${e.message}")
    }
}
