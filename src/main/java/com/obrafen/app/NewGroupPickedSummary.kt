/*
 * Shows one blue line listing the picked usernames.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// Picked summary.
@Composable
internal fun LazyItemScope.NewGroupPickedSummary(
    picked: MutableState<Set<String>>,
) {
    // Picked {"ana", "bo"} renders "Added: @ana, @bo" in set iteration order, while an empty set
    // renders just "Added: ".
    Text(
        "Added: " + picked.value.joinToString(", ") { "@$it" },
        color = Lc.blue,
        fontSize = 13.sp,
    )
}
