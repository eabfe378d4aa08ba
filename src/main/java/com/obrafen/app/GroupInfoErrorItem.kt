/*
 * Shows a group error message as a lazy-list item in a red tone, and tapping it sets the view
 * model's group error to null.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.GroupInfoErrorItem(
    vm: AppViewModel,
    e: String,
) {
    // Tapping the error message clears it.
    val onDismiss = remember(vm) { { vm.setGroupError(null) } }
    Text(e, color = Color(0xFFFFB4B4), fontSize = 13.sp,
        modifier = Modifier.clickable(onClick = onDismiss))
}
