/*
 * Passes the target's conversation id to the view model's afterOwnSend handler.
 */
package com.obrafen.app

private class SendDraftAfterSendCoroutine(private val viewModel: AppViewModel, private val target: AppViewModel.Target) {
    suspend fun run() {
        viewModel.afterOwnSend(target.convId)
    }
}
