package com.obrafen.app

/** Download and play one voice note; `heard` is handed on to the player. */
internal suspend fun AppViewModel.playVoice(media: MediaRef, message: ChatMessage, heard: () -> Unit) {
    try {
        val audio = MediaTransfer.download(media.url, media.key, iv = media.iv)
        // Set only after the download succeeds, so a failed fetch never marks this message
        // playing.
        playingMid = message.mid
        voice.play(audio) { heard() }
    } catch (_: Exception) {
        playingMid = null
        chatError = "Could not play this voice message."
    }
}
