/*
 * Draws the send label, adding the count once anything is picked; with three picked entries it
 * reads "Send (3)", and with none just "Send".
 */
package com.obrafen.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ForwardPickerSendLabel(val picked: SnapshotStateList<String>) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text(text = if (picked.isEmpty()) "Send" else "Send (${picked.size})")
    }
}
