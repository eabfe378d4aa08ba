/*
 * Renders a lazy-list row where the user types a username and taps a plus button to add that
 * person to the group through the view model. The typed text lives in a MutableState owned by the
 * caller, so this row reads, edits and clears that same shared value.
 */
package com.obrafen.app

import androidx.compose.material3.Text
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

internal class AddMemberItem(
    private val vm: AppViewModel,
    private val username: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LcField(
                value = username.value,
                onValueChange = { username.value = it.trim().lowercase() },
                placeholder = "Add someone by username",
                shape = RoundedCornerShape(24.dp),
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(8.dp))
            IconCircle(LcIcons.Plus, {
                val name = username.value
                // Blank input is ignored, and the field is cleared only after the name has been
                // sent.
                if (name.isNotBlank()) {
                    vm.addGroupMembers(listOf(name))
                    username.value = ""
                }
            }, brush = true, size = 48.dp)
        }
    }
}
