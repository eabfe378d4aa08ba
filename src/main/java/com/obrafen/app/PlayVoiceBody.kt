package com.obrafen.app

/** Background download+decrypt+play of one voice message; [heard] is handed
 *  to the player's completion callback.
 */
internal suspend fun playVoiceBody(media: MediaRef, vm: AppViewModel, m: ChatMessage, heard: () -> Unit) {
    try {
        val audio = MediaTransfer.download(media.url, media.key, legacyIv = media.iv)
        // Marked as playing only after the download and decrypt succeed; the catch clears the
        // mark.
        vm.setPlayingMid(m.mid)
        vm.voice.play(audio) { heard() }
    } catch (e: Exception) {
        vm.setPlayingMid(null)
        vm.setChatError("Could not play this voice message.")
    }
}
