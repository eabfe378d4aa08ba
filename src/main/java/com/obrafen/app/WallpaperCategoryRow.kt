/*
 * Builds a horizontal lazy row inside a grid item, with a header cell, a footer cell and one cell
 * per entry in vm.categories, all reading the same view model.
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

class WallpaperCategoryRow(private val vm: WallpapersViewModel) {

    @Composable fun LazyGridItemScope.Content() {
        LazyRow(
            modifier              = Modifier.padding(horizontal = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Items appear in declaration order, so the footer sits second, before the category
            // cells.
            item {
                CategoryHeader(vm)
            }

            item {
                CategoryFooter(vm)
            }

            // An empty category list leaves just the header and footer in the row.
            val categories = vm.categories
            items(categories) { category ->
                CategoryCell(category, vm)
            }
        }
    }

}
