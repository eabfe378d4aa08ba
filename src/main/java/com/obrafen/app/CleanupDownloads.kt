package com.obrafen.app

/** Clears leftover update download files. */
suspend fun AppViewModel.cleanupDownloads() {
    // Unlike the launch check, this clears download files without first checking for an update.
    UpdateDownload.cleanup(getApplication(), null)
}
