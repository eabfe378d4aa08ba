/*
 * Draws one group row of a share list in a lazy list, taking the group from items by index. It
 * shows a name-only avatar and the group name. Tapping the row runs ShareToGroupClick, which
 * passes the group's id to the view model.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class ShareGroupItem(val items: List<GroupRow>, val vm: AppViewModel) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val g = items[index]
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
                .clickable(onClick = remember(vm, g) { ShareToGroupClick(vm, g) }).padding(vertical = 8.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            // No image url is passed, so the avatar has only the group name to go on.
            Avatar(url = null, name = g.name, size = 40.dp)
            Text(
                g.name,
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                color = Lc.fg
            )
        }
    }
}
