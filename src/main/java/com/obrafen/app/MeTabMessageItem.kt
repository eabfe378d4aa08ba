/*
 * Shows the message as clickable blue 14sp text with 4dp vertical padding, for use inside a lazy
 * list item; tapping the text calls clearPeopleMessage on the view model.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MeTabMessageItem(private val vm: AppViewModel, private val message: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Kept per vm, so recompositions reuse one click lambda until the view model changes.
        val clear = remember(vm) { { vm.clearPeopleMessage() } }
        val mod = Modifier.clickable(onClick = clear).padding(vertical = 4.dp)
        Text(message, modifier = mod, color = Lc.blue, fontSize = 14.sp)
    }
}
