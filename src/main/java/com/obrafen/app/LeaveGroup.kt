package com.obrafen.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun leaveGroupById(eng: GroupEngine, id: Int, m: AppViewModel) {
    try {
        eng.leave(id)
        // Clear the group's stored entry.
        m.groupPrefs.edit().remove("r$id").apply()
        if (m.groupOpen == id) m.closeGroup() else m.refreshGroups()
    } catch (_: Exception) {
        m.notice = "Could not leave the group."
        m.viewModelScope.launch { delay(3000); m.notice = null }
    }
}
