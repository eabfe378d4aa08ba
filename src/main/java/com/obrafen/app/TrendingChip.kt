/*
 * Renders the "Trending" chip, active while the view model's trending flag is set. Tapping it
 * calls showTrending.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TrendingChip(
    private val viewModel: WallpapersViewModel,
) {
    @Composable
    fun LazyItemScope.Item() {
        val active = viewModel.trending
        // Remembered per viewModel, which keeps the click lambda stable.
        val trending = remember(viewModel) { { viewModel.showTrending() } }
        LcChip("Trending", active, trending)
    }
}
