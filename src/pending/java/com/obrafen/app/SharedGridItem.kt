/*
 * Shows one message's media as a full-width thumbnail with 3dp rounded corners, and a tap runs the
 * handler built by OpenMedia from the view model and message. The handler is remembered per view
 * model and message, so recomposition reuses it while both are unchanged.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

class SharedGridItem(val items: List<ChatMessage>, val vm: AppViewModel) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val m = items[i]
        // A message without media throws here; the copy passes width and height of 1 to the
        // thumbnail.
        SealedThumb(
            m.media!!.copy(width = 1, height = 1),
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(3.dp))
                .clickable(onClick = remember(vm, m) { OpenMedia(vm, m) })
        )
    }
}
