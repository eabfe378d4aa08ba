/*
 * Shows a text field and a filled round plus button side by side. The caller owns both states: the
 * field writes into extra, and the button moves that text into picked and then empties the field.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Add-by-username row: the typed name is trimmed and lowercased, the plus button adds it to the picked set.
@Composable
internal fun LazyItemScope.NewGroupAddRow(
    extra: MutableState<String>,
    picked: MutableState<Set<String>>,
) {
    // Weight comes from RowScope, so the field takes whatever width is left after the 8dp spacer
    // and the 48dp button.
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Trimming runs on every keystroke, so a trailing space disappears as soon as it is typed.
        LcField(
            value = extra.value,
            onValueChange = { extra.value = it.trim().lowercase() },
            modifier = Modifier.weight(1f),
            label = "Add anyone by username",
            shape = RoundedCornerShape(24.dp),
        )
        Spacer(Modifier.width(8.dp))
        IconCircle(
            icon = LcIcons.plus,
            onClick = {
                if (extra.value.isNotBlank()) {
                    // Adding to a Set ignores duplicates, so re-adding "ana" leaves picked
                    // unchanged.
                    picked.value = picked.value + extra.value
                    // Clearing makes a second press a no-op, because the text is already trimmed
                    // and the isNotBlank check then fails.
                    extra.value = ""
                }
            },
            size = 48.dp,
            filled = true,
        )
    }
}
