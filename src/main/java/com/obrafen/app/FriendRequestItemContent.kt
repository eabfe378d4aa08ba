/*
 * Renders the friend request at index i as a full-width card whose modifier passes through
 * appearUp, handing the request and view model to the card body.
 */
package com.obrafen.app

import androidx.compose.material3.Card
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class FriendRequestItemContent(
    private val items: List<FriendRequest>,
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val fr = items[i]
        Card(modifier = appearUp(Modifier.fillMaxWidth())) {
            FriendRequestCardBody(fr = fr, viewModel = viewModel)
        }
    }
}
