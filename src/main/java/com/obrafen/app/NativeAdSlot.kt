package com.obrafen.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Native ad card for the given ad position. */
internal class NativeAdSlot(private val adIndex: Int) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // The card receives only adIndex, not the grid item scope.
        NativeAdCard(adIndex)
    }
}
