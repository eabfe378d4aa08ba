/*
 * Renders the app-version settings row from the view model's update, updateStatus and
 * updateProgress. The subtitle appends update and status notes, a thin bar shows while
 * updateProgress is non-null, and one pill either downloads the known update or checks for one.
 */
package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class MeTabVersionItem(
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        // Each note starts with a newline so it sits on its own line; without an update it is
        // empty, and null notes drop the colon suffix.
        val updateNote = vm.update?.let { "\nVersion ${it.versionName} is available${it.notes?.let { n -> ": $n" } ?: ""}" } ?: ""
        val statusNote = vm.updateStatus?.let { "\n$it" } ?: ""
        SettingRow(
            "App version",
            "Obrafen 0.96$updateNote$statusNote"
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val progress = vm.updateProgress
                if (progress != null) {
                    // Download progress bar, kept visible with a minimum fill
                    Box(Modifier.padding(bottom = 10.dp).fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Lc.raised)) {
                        // coerceIn clamps to 0.02..1, so progress 0 still shows a 2% sliver and
                        // values above 1 fill the bar.
                        Box(Modifier.fillMaxWidth(progress.coerceIn(0.02f, 1f)).fillMaxHeight().background(Lc.accent))
                    }
                }
                if (vm.update != null) {
                    SmallPill(
                        label = if (vm.updateProgress != null) "Downloading…" else "Update to ${vm.update?.versionName}",
                        onClick = remember(vm) { vm::downloadUpdate },
                        primary = true
                    )
                } else {
                    SmallPill(
                        label = "Check for update",
                        onClick = remember(vm) { vm::checkForUpdate }
                    )
                }
            }
        }
    }
}
