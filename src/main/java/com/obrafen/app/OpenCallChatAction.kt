/*
 * Callback that opens the chat of the conversation behind a call log entry.
 */
package com.obrafen.app

private class OpenCallChatAction(
    private val vm: AppViewModel,
    private val entry: AppViewModel.CallLogEntry
) : () -> Unit {
    override fun invoke() {
        vm.openChat(entry.conv.id)
    }
}
