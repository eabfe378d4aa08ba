/*
 * A plain callback that calls viewModel.closeDevices each time it is invoked.
 */
package com.obrafen.app

internal class LinkedDevicesCloseAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeDevices()
    }
}
