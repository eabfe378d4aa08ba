/*
 * Callback that cancels the view model's pending share when invoked.
 */
package com.obrafen.app

private class ForwardPickerCancelShare(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.cancelShare()
    }
}
