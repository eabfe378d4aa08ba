package com.obrafen.app

/**
 * Sends a recorded voice note, as group media for a group or as a conversation voice note,
 * then finishes the send.
 */
suspend fun AppViewModel.sendVoice(
    t: AppViewModel.Target, eng: MessagingEngine, rec: Recorded,
    reply: ChatMessage?, once: Boolean, key: String,
) {
    // Stays null if sending throws, so finishSend then receives null.
    var msg: ChatMessage? = null
    try {
        try {
            if (t.groupId != null) {
                // Group voice: upload the audio, then post it as media in the group.
                msg = groupEngine!!.sendMedia(
                    t.groupId, eng.uploadVoiceWeb(rec.audio, rec.durationMs),
                    "voice", "", reply?.mid,
                )
            } else {
                // Only this one-to-one path passes the reply server id and the view-once flag; the
                // group path ignores both.
                msg = eng.sendVoice(
                    t.convId, t.otherUserId, rec.audio, rec.durationMs,
                    replyToMid = reply?.mid,
                    replyServerId = reply?.serverId,
                    viewOnce = once,
                )
            }
        } catch (e: Exception) {
            setChatError("Could not send the voice message. Check your connection.")
        }
    } finally {
        // finishSend runs after success, after a caught failure, and also when a non-Exception
        // throwable escapes.
        finishSend(key, t.convId, msg)
    }
}
