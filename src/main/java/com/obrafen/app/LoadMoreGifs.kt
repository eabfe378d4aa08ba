/*
 * Asks for more GIFs by passing the same state to gifPickerMore, with false as its last argument.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

suspend fun loadMoreGifs(
  vm: AppViewModel,
  loading: MutableState<Boolean>,
  err: MutableState<String>,
  next: MutableState<Int>,
  q: MutableState<String>,
  items: MutableState<List<GifItem>>
) {
  gifPickerMore(vm, loading, err, next, q, items, false)
}
