package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class ForwardPickerItemContent(
    private val items: List<Any>,
    private val picked: SnapshotStateList<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer is asked about scope only when the caller left its change bits unknown: 2
        // means same, 4 means changed.
        if ((dirty and 6) == 0) dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        // The same rule applies to index, with 16 meaning same and 32 meaning changed.
        if ((dirty and 48) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // 147 masks bits 1, 2, 16 and 128. A result of 146 (2+16+128) means both arguments are
        // unchanged and bit 1 is clear, so the row may be skipped.
        if ((dirty and 147) == 146) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        // Throws ClassCastException if the item at index is not a GroupRow.
        val row = items.get(index) as GroupRow
        // This group must be closed by the endReplaceGroup after the content runs, including on
        // every path that returns.
        composer.startReplaceGroup(-1918552042)
        sourceInformation(composer, "C*33@1766L56,33@1696L379:ForwardPicker.kt#finrhn")
        // The toggle and the tick both use this key, so they always agree on which entry stands
        // for this row.
        val k = "g" + row.id
        // The toggle is remembered per key so the click modifier stays stable across recompositions.
        composer.startReplaceGroup(630851011)
        sourceInformation(composer, "CC(remember):ForwardPicker.kt#9igjgp")
        val keyChanged = composer.changed(k)
        var remembered = composer.rememberedValue()
        // The toggle is rebuilt when k changes, so a reused slot never toggles the previous row's
        // key.
        if (keyChanged || remembered === Composer.Empty) {
            // Adds k when it is absent and removes it when present, so a click never inserts a
            // duplicate.
            val toggle: () -> Unit = { if (k in picked) picked.remove(k) else picked.add(k) }
            remembered = toggle
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onToggle = remembered as () -> Unit
        composer.endReplaceGroup()
        val content: @Composable () -> Unit = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onToggle)
                    .padding(vertical = 8.dp),
            ) {
                Avatar(null, row.name, 40.dp)
                Text(row.name, color = Lc.fg, modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f))
                // Reading picked here makes the tick follow the list's changes.
                ForwardPickerTick(k in picked)
            }
        }
        // Runs the row's composable content with the composer handed in by the lazy list.
        @Suppress("UNCHECKED_CAST")
        (content as (Composer, Int) -> Unit)(composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
