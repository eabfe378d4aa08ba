package com.obrafen.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Boot step: loads the stored data on the IO dispatcher. */
internal suspend fun AppViewModel.bootLoadData() {
    // The fields below are assigned after withContext returns, back on the caller's context.
    val fresh = withContext(Dispatchers.IO) { MessageStore.loadBootData(profileId) }
    boxes = fresh.rows
    rejected = fresh.rejected
    ownDevices = fresh.devices
    pinned = fresh.pinned
}
