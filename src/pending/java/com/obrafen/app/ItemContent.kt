/*
 * Draws one friend row in a lazy list used to pick where a message is forwarded. Each row shows
 * the friend's avatar and display name. Tapping a row forwards the message to that friend through
 * the view model and then clears the shared forwarding state.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class ItemContent(
    private val items: List<Friend>,
    private val vm: AppViewModel,
    private val message: ChatMessage,
    private val forwardingState: MutableState<ChatMessage?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list, so it must lie within the bounds of items.
        val f = items[index]
        // Clip comes before clickable so the touch ripple stays inside the 12 dp rounded corners.
        Row(

            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable {
                    vm.forward(message, f)
                    // Cleared after the forward call, so the forwarding state no longer holds this
                    // message.
                    forwardingState.value = null
                }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Avatar(url = f.avatarUrl, name = f.displayName, size = 40.dp)
            val displayName = f.displayName
            Text(text = displayName, modifier = Modifier.padding(start = 12.dp), color = Lc.fg)
        }
    }
}
