/*
 * Renders the "All" filter chip. It shows as active only when no category, trending or favourites
 * filter is set.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class AllCategoryChip(
    private val viewModel: WallpapersViewModel,
) {
    @Composable
    fun LazyItemScope.Item() {
        val active = viewModel.category == null && !viewModel.trending && !viewModel.favouritesOnly
        // Keyed on viewModel, so the click lambda stays the same across recompositions.
        val selectAll = remember(viewModel) { { viewModel.select(null) } }
        LcChip("All", active, selectAll)
    }
}
