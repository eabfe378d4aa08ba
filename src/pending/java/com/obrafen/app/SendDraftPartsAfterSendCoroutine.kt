package com.obrafen.app

private class SendDraftPartsAfterSendCoroutine(private val viewModel: AppViewModel, private val target: AppViewModel.Target) {
    /**
     * Same as the single-draft case: only the conversation id is used.
     */
    suspend fun run() {
        viewModel.afterOwnSend(target.convId)
    }
}
