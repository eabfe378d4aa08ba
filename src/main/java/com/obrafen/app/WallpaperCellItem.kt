package com.obrafen.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Looks up the [Wallpaper] at index offset by [start] and renders it with [cell]. */
internal class WallpaperCellItem(
    private val vm: WallpapersViewModel,
    private val start: Int,
    private val cell: @Composable LazyGridItemScope.(Int, Wallpaper) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // A position past the end of vm.items renders nothing. The cell gets the absolute index:
        // start = 6 and index 2 give 8.
        val w = vm.items.getOrNull(start + index); if (w != null) {
        itemScope.cell(start + index, w)
        }
    }
}
