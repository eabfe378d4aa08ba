package com.obrafen.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

/** Button showing the current error text; tapping it calls [WallpapersViewModel.loadMore]. */
internal class ErrorRetryButton(private val vm: WallpapersViewModel) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // A null error gives an empty label; tapping retries through loadMore.
        GhostButton(vm.error ?: "", vm::loadMore)
    }
}
