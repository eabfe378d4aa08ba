/*
 * A callable that opens the stories of one user id through the view model.
 */
package com.obrafen.app

internal class OpenStoriesAction(
    private val vm: AppViewModel,
    private val uid: Int,
) : () -> Unit {
    override fun invoke() {
        vm.openStories(uid)
    }
}
