/*
 * Shrinks up to three screenshots on the IO dispatcher, sends them with the trimmed details and
 * reportContext, then sets reportDone or a reportError message and clears reportBusy.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Send the report. The picked screenshots are shrunk off the main thread. */
suspend fun AppViewModel.sendReport(user: String, reason: String, details: String, shots: List<Uri>, app: Application) {
    try {
        // Shots past the third are ignored, and any that shrinkForReport returns null for are
        // dropped, so fewer images may be sent.
        val jpegs = withContext(Dispatchers.IO) {
            shots.take(3).mapNotNull { Picker.shrinkForReport(app, it) }
        }
        Api.report(user, reason, details.trim(), reportContext, jpegs)
        reportDone = true
    } catch (e: ApiException) {
        reportError = e.message ?: "Could not send the report."
    } catch (e: Exception) {
        reportError = "Could not reach Nimbleport. Check your connection."
    }
    reportBusy = false
}
