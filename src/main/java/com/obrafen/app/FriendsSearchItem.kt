/*
 * Draws a rounded text field beside a filled search button. The field reads and writes the shared
 * query state. The keyboard's search action and the button both send the current query to the view
 * model's person search, so either way gives the same lookup.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/** The search field ("Search friends, or type a username to add"). */
internal class FriendsSearchItem(
    private val vm: AppViewModel,
    private val q: MutableState<String>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Autocorrect is off so the keyboard does not change typed usernames. Weight 1 gives
            // the field all the width left after the 8 dp gap and the 48 dp button.
            LcField(q = q.value, onV = { q.value = it }, modifier = Modifier.weight(1f), ph = "Search friends, or type a username to add", ime = KeyboardOptions(autoCorrectEnabled = false, imeAction = ImeAction.Search), actions = KeyboardActions(onSearch = { vm.searchPerson(q.value) }), shape = RoundedCornerShape(24.dp))
            Spacer(Modifier.width(8.dp))
            IconCircle(icon = LcIcons.search, onClick = { vm.searchPerson(q.value) }, filled = true, size = 48.dp)
        }
    }
}
