/*
 * Renders one category chip for a lazy-list index. The chip is selected when its name equals the
 * view model's current category.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class CategoryChipItem(
    private val items: List<String>,
    private val viewModel: WallpapersViewModel,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // index must lie within items, or this lookup throws.
        val name = items[index]
        val selected = viewModel.category == name
        // Keyed on both viewModel and name, so a reused slot showing another name gets a fresh
        // lambda.
        val select = remember(viewModel, name) { { viewModel.select(name) } }
        LcChip(name, selected, select)
    }
}
