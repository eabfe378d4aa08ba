/*
 * Leaves a group through the engine, removes its stored prefs entry, then closes or refreshes the
 * group view; any exception instead shows a notice.
 */
package com.obrafen.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun leaveGroupById(eng: GroupEngine, id: Int, vm: AppViewModel) {
    try {
        eng.leave(id)
        // Clear the group's stored entry.
        vm.groupPrefs.edit().remove("r$id").apply()
        if (vm.groupOpen == id) vm.closeGroup() else vm.refreshGroups()
    } catch (_: Exception) {
        vm.notice = "Could not leave the group."
        // The notice clears itself after three seconds.
        vm.viewModelScope.launch { delay(3000); vm.notice = null }
    }
}
