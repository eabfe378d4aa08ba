/*
 * Renders the group-name text field as a lazy list item, reading from and writing to a
 * caller-owned name state.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class NewGroupNameItem(private val name: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Over-long edits are dropped whole, not truncated. Pasting 70 characters into an empty
        // field leaves it empty.
        LcField(
            value = name.value,
            // Group names are capped at 60 characters
            onValueChange = remember { { it: String -> if (it.length <= 60) name.value = it } },
            modifier = Modifier.fillMaxWidth(),
            label = "Group name"
        )
    }
}
