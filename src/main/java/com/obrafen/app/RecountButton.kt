package com.obrafen.app

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The button that re-counts what Obrafen is holding on this phone. */
@Composable
internal fun RecountButton(app: Application, report: MutableState<StorageReport>) {
    // Kept per app so SmallPill gets the same lambda; storageReport runs only when tapped.
    val recount = remember(app) {
        { report.value = storageReport(app) }
    }
    SmallPill("Recount", recount)
}
