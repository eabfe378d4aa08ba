/*
 * Animates to item 0 only when the first visible item is index 0 or 1 and no jump is pending.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollToTopEffect(state: LazyListState, jumpTo: String?) {
    if (state.firstVisibleItemIndex <= 1 && jumpTo == null) {
        state.animateScrollToItem(0)
    }
}
