package com.obrafen.app

import kotlinx.coroutines.delay

// Open a conversation and jump to a message in it once it has loaded.
suspend fun openAndJump(m: ChatMessage, model: AppViewModel) {
    // Negative ids are groups: convId -7 opens group 7.
    if (m.convId < 0) {
        model.openGroup(-m.convId); delay(600); model.jumpToGroupMessage(m)
    } else {
        model.openChat(m.convId); delay(600); model.jumpToMessage(m)
    }
}
