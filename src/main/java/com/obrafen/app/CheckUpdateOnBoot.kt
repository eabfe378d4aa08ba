package com.obrafen.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs on launch: publish a found update; if the check succeeds and finds none, clear leftover download files. */
suspend fun AppViewModel.checkUpdateOnBoot() {
    // A failed check also leaves update null, so success is kept separately for the cleanup below.
    val manifest = runCatching { UpdateInfo.check(149) }
    update = manifest.getOrNull()
    if (manifest.isSuccess && (update == null)) withContext(Dispatchers.IO) {
        UpdateDownload.cleanup(getApplication(), null)
    }
}
