package com.obrafen.app

import android.app.Application
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Download the release file and hand it to the system installer, reporting progress and status. */
suspend fun AppViewModel.runInstall(
    app: Application,
    file: ReleaseFile,
) {
    try {
        val privateArea = this.privateArea
        UpdateDownload.run(app, file, privateArea) { updateProgress = it }
        updateStatus = "Ready: confirm the update on the screen Android shows."
        // Give the installer a moment to report a failure.
        delay(2500)
        InstallResultReceiver.lastFailure?.let { updateStatus = "Android did not install it: $it" }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        updateStatus = "Update failed: " + (e.message ?: "unknown problem")
    } finally {
        // Runs on success, failure and cancellation alike, so stale progress never stays on
        // screen.
        updateProgress = null
    }
}
