/*
 * Click callback that removes key from picked when present and adds it when absent, flipping
 * selection.
 */
package com.obrafen.app

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ForwardPickerToggle(
    val picked: SnapshotStateList<String>,
    val key: String
) : () -> Unit {
    override fun invoke() { if (picked.contains(key)) picked.remove(key) else picked.add(key) }
}
