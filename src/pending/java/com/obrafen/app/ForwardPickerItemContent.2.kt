package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class ForwardPickerItemContent(
    private val items: List<Friend>,
    private val vm: AppViewModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val f = items[index]
        // The click handler is remembered per vm and friend, so it is rebuilt only when either
        // changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClick = remember(vm, f) { { vm.shareTo(f) } },
                )
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(
                url = f.avatarUrl,
                name = f.displayName,
                size = 40.dp,
            )
            // The weight lets the name take the row width left after the avatar and its 12dp gap.
            Text(
                text = f.displayName,
                color = Lc.fg,
                modifier = Modifier
                    .padding(start = 12.dp)
                    .weight(1f),
            )
        }
    }
}
