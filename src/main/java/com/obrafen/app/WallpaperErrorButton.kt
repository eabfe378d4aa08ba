/*
 * Shows a ghost button labelled with vm.error, or an empty label when it is null; pressing it
 * calls vm.loadMore.
 */
package com.obrafen.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class WallpaperErrorButton(private val vm: WallpapersViewModel) {

    @Composable fun LazyGridItemScope.Content() {
        GhostButton(vm.error ?: "", vm::loadMore)
    }

}
