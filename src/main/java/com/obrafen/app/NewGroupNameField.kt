/*
 * Binds a full-width field to the caller's name state, capping the stored name at 60 characters.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Group name field; input longer than 60 characters is ignored.
@Composable
internal fun LazyItemScope.NewGroupNameField(
    name: MutableState<String>,
) {
    // An edit that would exceed the limit, such as pasting 70 characters, is dropped whole,
    // keeping the previous value.
    LcField(
        value = name.value,
        onValueChange = { if (it.length <= 60) name.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = "Group name",
    )
}
