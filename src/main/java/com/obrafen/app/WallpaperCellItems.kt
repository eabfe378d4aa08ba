package com.obrafen.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/**
 * cell gets the absolute vm.items index (start + index), not the grid index.
 */
class WallpaperCellItems(
    private val vm: WallpapersViewModel,
    private val start: Int,
    private val cell: @Composable LazyGridItemScope.(Int, Wallpaper) -> Unit
) {

    // start is added to the grid index to address vm.items; missing entries are skipped
    @Composable fun LazyGridItemScope.Content(index: Int) {
        vm.items.getOrNull(start + index)?.let { item -> cell(start + index, item) }
    }

}
