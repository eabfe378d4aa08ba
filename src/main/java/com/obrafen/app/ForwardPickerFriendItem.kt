/*
 * Draws one friend row of a forward picker in a lazy list, taking the friend from items by index.
 * Tapping the row runs a ForwardPickerToggle that adds or removes the friend's key in the shared
 * picked list. The trailing ForwardPickerTick reads that same list, so a change in picked redraws
 * the tick's state. Both the toggle and the tick must use the same key format.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.size

import androidx.compose.foundation.background

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class ForwardPickerFriendItem(
    val items: List<Friend>, val picked: SnapshotStateList<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val f = items[index]
        // The prefixed key is what picked stores; friend id 7 gives "f7", and both the toggle and
        // the contains check rely on this exact string.
        val key = "f" + f.id
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                .clickable(onClick = remember(
                    key
                ) {
                    ForwardPickerToggle(
                        picked,
                        key
                    )
                }).padding(vertical = 8.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Avatar(url = f.avatarUrl, name = f.displayName, size = 40.dp)
            Text(
                f.displayName,
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                color = Lc.fg
            )
            // Reading the snapshot list here makes this row recompose whenever picked changes.
            ForwardPickerTick(picked = picked.contains(key))
        }
    }
}

/** The round tick at the end of a forward picker row. */
@Composable
internal fun ForwardPickerTick(picked: Boolean) {
    // Fills with the accent colour when picked and the raised colour otherwise.
    androidx.compose.foundation.layout.Box(Modifier.size(22.dp).clip(androidx.compose.foundation.shape.CircleShape).background(if (picked) Lc.accent else Lc.raised))
}
