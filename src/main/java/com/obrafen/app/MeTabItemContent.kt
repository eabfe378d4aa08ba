/*
 * Shows message as small blue text inside a lazy-list item; tapping the text calls
 * viewModel.clearPeopleMessage.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MeTabItemContent(
    private val viewModel: AppViewModel,
    private val message: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The padding is applied after clickable, so the 4 dp vertical margin is part of the tap
        // area.
        Text(
            message,
            color = Lc.blue,
            fontSize = 14.sp,
            modifier = Modifier.clickable { viewModel.clearPeopleMessage() }.padding(vertical = 4.dp),
        )
    }
}
