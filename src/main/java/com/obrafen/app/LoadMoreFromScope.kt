/*
 * Suspending function that only forwards the call to vm.loadMore.
 */
package com.obrafen.app

internal suspend fun loadMoreFromScope(vm: WallpapersViewModel) {
    vm.loadMore()
}
