package com.obrafen.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.functions.Function0

internal class ForwardPickerToggle(
    picked: SnapshotStateList<String>,
    key: String
) : () -> Unit {
    val picked = picked
    val key = key
    /**
     * Removes the key if present, else adds it, so this toggle never adds a key twice.
     */
    override fun invoke() { if (picked.contains(key)) picked.remove(key) else picked.add(key) }
}
