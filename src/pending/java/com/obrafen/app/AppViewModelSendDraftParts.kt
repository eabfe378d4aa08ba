package com.obrafen.app

import android.app.Application
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

// Send a video split into several consecutive parts, each cut and delivered on its own.

internal suspend fun AppViewModel.sendDraftParts(
    d: MediaDraft, n: Int, target: AppViewModel.Target, caption: String, dur: Long,
    app: Application, hd: Boolean, picks: List<Boolean>, engine: MessagingEngine,
    reply: ChatMessage?
) {
    val frame = withContext(Dispatchers.IO) { extractFrame(app, d) }
    val blurPrev = d.preview?.let { ImageTools.small(it, 480) }
    // Parts the user unchecked are skipped; a part without a pick entry is sent.
    val active = (0 until n).filter { picks.getOrElse(it) { true } }
    // i is the original part index for cutting, while k numbers only the checked parts, so labels
    // read 1/active.size upward.
    for ((k, i) in active.withIndex()) {
        val part = k + 1
        val pid = UUID.randomUUID().toString()
        addPending(PendingSend(pid, target.convId, "media", "Video part $part/${active.size}", blurPrev, caption, 0f))
        sendJobs[pid] = currentCoroutineContext()[Job]!!
        var partMsg: ChatMessage? = null
        var failed = false
        try {
            // Integer split of dur: the last part ends exactly at dur so the rounding remainder
            // isn't lost, e.g. dur 10000, n 3 gives 0–3333, 3333–6666, 6666–10000.
            val from = i * dur / n
            val to = if (i == n - 1) dur else (i + 1) * dur / n
            VideoCompressor.setClip(from to to)
            // Cutting fills progress 0–0.5 and delivery fills 0.5–1.
            val out = VideoCompressor.compress(app, d.uri, d.size, hd) { p -> setProgress(pid, p * 0.5f, "Making part $part") }
                ?: throw IllegalStateException("Could not cut part $part (${VideoCompressor.lastOutcome})")
            try {
                val label = (if (caption.isBlank()) "" else "$caption · ") + "Part $part/${active.size}"
                out.stream().use { stream ->
                    partMsg = deliverFile(target, engine, stream, out.size,
                        d.name.substringBeforeLast('.') + "-part$part.mp4", "video/mp4", label,
                        frame?.thumb, frame?.w ?: 0, frame?.h ?: 0, { p -> setProgress(pid, 0.5f + p * 0.5f) },
                        false, hd, if (k == 0) reply else null) // only the first part quotes the reply
                }
            } finally { out.close() }
        } catch (e: Exception) {
            val msg = when (e) {
                is LegacyDeviceException -> "${target.name} uses a very old version of the app that cannot receive this."
                is IllegalStateException -> e.message
                else -> "Could not send part $part. Check your connection and try again."
            }
            setChatError(msg)
            failed = true
        } finally {
            VideoCompressor.setClip(null)
            // Runs on failure too, with partMsg still null.
            finishSend(pid, target.convId, partMsg, blurPrev)
        }
        // After the first failed part, the later parts are not sent.
        if (failed) break
    }
    VideoCompressor.setClip(null)
}
