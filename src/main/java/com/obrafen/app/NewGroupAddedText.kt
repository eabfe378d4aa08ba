/*
 * Shows the picked usernames as one blue line, each prefixed with @ and comma-separated.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.NewGroupAddedText(
    picked: MutableState<Set<String>>,
) {
        // An empty set renders as "Added: " with nothing after.
        Text(
    "Added: ${picked.value.joinToString(", ") { "@$it" }}",
    color = Lc.Blue,
    fontSize = 13.sp,
)
}
