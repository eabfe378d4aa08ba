/*
 * Renders a settings row that summarizes what the app keeps on this phone, using a StorageReport
 * held in shared mutable state. The stored-file count is always shown, while the saved sign-in and
 * push registration lines are added only when their counts are positive. The Recount pill rebuilds
 * the report from the Application.
 */
package com.obrafen.app

import android.app.Application
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MeTabStorageRow(
    private val report: MutableState<StorageReport>,
    private val app: Application,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Each optional part adds an empty string when its count is not positive; for example,
        // stored 5, savedSignIn 0 and pushFiles 2 produce the stored line plus one push-service
        // line.
        SettingRow(
            "Stored on this phone",
            "Files with your messages, keys or contacts on this phone: " +
                report.value.stored +
                (
                    if (report.value.savedSignIn > 0) {
                        "\nSaved sign-in (Normal mode): " +
                            report.value.savedSignIn +
                            ", sealed by this phone's secure storage; Log out deletes it"
                    } else {
                        ""
                    }
                ) +
                (
                    if (report.value.pushFiles > 0) {
                        "\nPush-service registration files: " +
                            report.value.pushFiles +
                            " (just an ID so Google can wake the app)"
                    } else {
                        ""
                    }
                ),
        ) {
            // Assigning a new report to the state recomposes the row, so the counts refresh in
            // place.
            SmallPill("Recount", { report.value = storageReport(app) })
        }
    }
}
