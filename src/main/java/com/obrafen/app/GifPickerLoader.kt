/*
 * Grid cell that loads more GIFs when it is composed.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable
fun LazyGridItemScope.GifPickerLoader(
  vm: AppViewModel,
  items: MutableState<List<GifItem>>,
  loading: MutableState<Boolean>,
  err: MutableState<String>,
  next: MutableState<Int>,
  q: MutableState<String>
) {
  val count = items.value.size
  // Keyed on the item count, so each load that grows the list while this cell stays composed
  // relaunches the effect and asks for another page.
  LaunchedEffect(count) {
    loadMoreGifs(vm, loading, err, next, q, items)
  }
}
