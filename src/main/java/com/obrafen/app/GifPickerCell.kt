/*
 * Renders the GIF at index through GifCell; index must be within items, or the lookup throws.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyGridItemScope.GifPickerCell(items: List<GifItem>, index: Int, vm: AppViewModel) {
  GifCell(vm, items[index])
}
