package com.obrafen.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Deletes a whole conversation: its local store is cleared, it is deleted on the
// server, the chat is closed if it is open, and it is dropped from the loaded lists.
// On failure a notice is shown for three seconds.
suspend fun AppViewModel.deleteChat(engine: MessagingEngine, convId: Int) {
    try {
        // Cleared before the server call, so a failed delete still leaves the local store empty.
        engine.store.clear(convId)
        Api.deleteChat(convId)
        if (chatOpen == convId) closeChat()
        setPreviews(previews - convId)
        setConversations(Api.conversations())
    } catch (e: Exception) {
        setNotice("Could not delete the chat.")
        // Launched separately so this function returns without waiting out the three seconds.
        viewModelScope.launch {
            delay(3000)
            setNotice(null)
        }
    }
}
