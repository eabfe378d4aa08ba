/*
 * Runs the install through `Updater`, mirroring its progress callback into `updateProgress`. After
 * 2.5 s it reports any failure that `InstallResultReceiver` recorded.
 */
package com.obrafen.app

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Installs the update through [Updater], showing its progress, or reports why it could not. */
suspend fun AppViewModel.installUpdate(app: Application, file: ReleaseFile) {
    try {
        Updater.install(app, file) { updateProgress = it }
        updateStatus = "Ready: confirm the update on the screen Android shows."
        delay(2500)
        InstallResultReceiver.lastFailure?.let { updateStatus = "Android did not install it: $it" }
    } catch (e: CancellationException) {
        // Rethrown so cancellation, including during `delay`, is not reported as a failed update.
        throw e
    } catch (e: Exception) {
        updateStatus = "Update failed: " + (e.message ?: "unknown problem")
    } finally {
        // The progress is cleared on success, failure and cancellation.
        updateProgress = null
    }
}
