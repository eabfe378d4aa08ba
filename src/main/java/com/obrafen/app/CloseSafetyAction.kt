/*
 * Wraps the view model's safety close call as a plain callback.
 */
package com.obrafen.app

private class CloseSafetyAction(
    private val vm: AppViewModel
) : () -> Unit {
    override fun invoke() {
        vm.closeSafety()
    }
}
