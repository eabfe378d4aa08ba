/*
 * Sends a recorded voice message, then settles its pending entry under key. Group targets upload
 * the audio and send it as a "voice" media reference, with only the reply mid. Direct targets send
 * it with reply ids, view-once and the key. Failures are recorded so that the finally block marks
 * the key failed.
 */
package com.obrafen.app

suspend fun AppViewModel.sendVoiceBlock(target: AppViewModel.Target, engine: MessagingEngine, recorded: Recorded, reply: ChatMessage?,
        key: String, once: Boolean) {
    val convId = target.convId; val gid = target.groupId
    var sent: ChatMessage? = null
    try {
        sent = if (gid != null) {
            // A null groupEngine throws here, and the catch below turns that into a normal send
            // failure.
            val group = groupEngine!!
            val ref = engine.uploadVoiceWeb(recorded.audio, recorded.durationMs)
            group.sendMedia(gid, ref, "voice", "", reply?.mid, key = key)
        } else engine.sendVoice(convId, target.otherUserId, recorded.audio, recorded.durationMs,
            replyToMid = reply?.mid, replyToServerId = reply?.serverId, viewOnce = once, pendingKey = key)
    } catch (e: Exception) {
        setChatError("Could not send the voice message. Check your connection.")
        // Stored before finally runs, so this failure path skips finishSend and calls markFailed
        // instead.
        failedVoices[key] = AppViewModel.FailedVoice(recorded, reply, once)
    } finally {
        // A voice message kept for retry is marked failed instead of being finished.
        if (key !in failedVoices) finishSend(key, convId, sent) else markFailed(key)
    }
}
