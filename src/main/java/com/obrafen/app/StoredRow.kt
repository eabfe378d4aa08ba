/*
 * Shows what the phone holds from a shared StorageReport state, with a Recount button that
 * refreshes it.
 */
package com.obrafen.app

import android.app.Application
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** What this phone holds. */
@Composable
internal fun LazyItemScope.StoredRow(report: MutableState<StorageReport>, app: Application) {
    // The saved sign-in and push lines are added only when their counts are above zero, each on a
    // new line; with both at zero the detail stays one line.
    SettingRow(
        label = "Stored on this phone",
        detail = "Files with your messages, keys or contacts on this phone: ${report.value.stored}" +
            (if (report.value.savedSignIn > 0)
                "\nSaved sign-in (Normal mode): ${report.value.savedSignIn}, sealed by this phone's secure storage; Log out deletes it"
            else
                "") +
            (if (report.value.pushFiles > 0)
                "\nPush-service registration files: ${report.value.pushFiles} (just an ID so Google can wake the app)"
            else
                ""),
        control = { RecountButton(app, report) },
    )
}
