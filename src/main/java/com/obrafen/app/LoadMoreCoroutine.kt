/*
 * Suspending function that forwards the call to the view model's loadMore.
 */
package com.obrafen.app

suspend fun loadMoreCoroutine(vm: WallpapersViewModel) { vm.loadMore() }
