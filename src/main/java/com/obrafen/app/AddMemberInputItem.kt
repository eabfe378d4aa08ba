/*
 * Renders a text field and a plus button in one row for adding a group member by username, writing
 * keystrokes into a caller-owned MutableState and passing the entered name to
 * AppViewModel.addGroupMembers when the button is tapped.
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

internal class AddMemberInputItem(private val vm: AppViewModel, private val username: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            LcField(
                username.value,
                { username.value = it.trim().lowercase() },
                Modifier.weight(1f),
                placeholder = "Add someone by username",
                shape = RoundedCornerShape(24.dp)
            )
            Spacer(Modifier.width(8.dp))
            IconCircle(LcIcons.plus, {
                // Blank input is ignored. After a submit the field is cleared, so the next tap
                // adds nothing until a new name is typed.
                if (username.value.isNotBlank()) {
                    vm.addGroupMembers(listOf(username.value))
                    username.value = ""
                }
            }, size = 48.dp, filled = true)
        }
    }
}
