package com.obrafen.app

/** Background re-send of a failed voice message from the recording kept in
 *  [AppViewModel.FailedVoice]. Dispatches on the captured [Target], not the
 *  current screen: a 1:1 recording belongs to its thread even if the group
 *  screen was opened by now (and vice versa).
 */
internal suspend fun resendVoiceBody(t: AppViewModel.Target, vm: AppViewModel, eng: MessagingEngine, fv: AppViewModel.FailedVoice, key: String) {
        var sent: ChatMessage? = null
        try {
            sent = if (t.groupId != null) {
                // A group voice message is uploaded first, and the upload's result is sent as
                // "voice" media.
                vm.groupEngine!!.sendMedia(t.groupId, eng.uploadVoiceWeb(fv.rec.audio, fv.rec.durationMs), "voice", "", fv.reply?.mid, pendingKey = key)
            } else {
                eng.sendVoice(t.convId, t.otherUserId, fv.rec.audio, fv.rec.durationMs, replyToMid = fv.reply?.mid, replyToServerId = fv.reply?.serverId, viewOnce = fv.once, pendingKey = key)
            }
        } catch (e: Exception) {
            vm.setChatError("Could not send the voice message. Check your connection.")
            // Putting the recording back keeps it for another retry and tells the finally block
            // the send failed.
            vm.failedVoices[key] = fv
        } finally {
            // An entry for key here is treated as failure; otherwise finishSend gets the sent
            // message.
            if (!vm.failedVoices.containsKey(key)) vm.finishSend(key, t.convId, sent) else vm.markFailed(key)
        }
}
