/*
 * Renders a horizontally scrolling row for a lazy grid cell: two header entries, then one
 * CategoryItem per entry of vm.categories, spaced 10 dp apart.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Horizontally scrolling row of categories. */
internal class CategoriesRow(private val vm: WallpapersViewModel) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        LazyRow(
            modifier = Modifier.padding(horizontal = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The headers are declared before the category items, so they lead the row, and an
            // empty category list leaves just the two headers.
            item { CategoryHeaderFirst(vm) }
            item { CategoryHeaderSecond(vm) }
            val categories = vm.categories
            items(categories) { category ->
                CategoryItem(category, vm)
            }
        }
    }
}
