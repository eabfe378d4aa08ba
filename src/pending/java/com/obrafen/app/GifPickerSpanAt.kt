/*
 * Turns a per-item span function into the grid's index-based span form.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GifPickerSpanAt(
  private val span: (LazyGridItemSpanScope, GifItem) -> GridItemSpan,
  private val items: List<GifItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * The scope is passed through unchanged, and index must be valid for the list given at
   * construction.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
