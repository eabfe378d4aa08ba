package com.obrafen.app

import android.app.Application
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * Sends one video in its split parts, involving only the parts the picked
 * list keeps. [total] stays the part count of the whole video when this is a
 * RE-send of just some parts, so each re-send still reads "Part 2/5" rather
 * than "Part 1/1". Part boundaries are computed from the WHOLE clip's length,
 * so a part cut for a re-send is the same slice you first sent.
 */
internal fun AppViewModel.sendDraftParts(
    scope: CoroutineScope,
    d: MediaDraft,
    n: Int,
    total: Int,
    t: AppViewModel.Target,
    kOff: Int,
    caption: String,
    lo: Long,
    span: Long,
    app: Application,
    hd: Boolean,
    reply: ChatMessage?,
    picks: List<Boolean>,
    eng: MessagingEngine
): Job = scope.launch {
        // Grabbed once, reused for every part's thumbnail and size.
        val frame = withContext(Dispatchers.IO) { draftVideoFrame(app, d) }
        val preview = d.preview?.let { ImageTools.small(it, 480) }
        // Picks shorter than n count as kept for the missing indexes.
        val keep = (0 until n).filter { picks.getOrElse(it) { true } }
        // A total of zero or less falls back to the number of kept parts.
        val partsTotal = if (total <= 0) keep.size else total   // label total
        // Compress → deliver → free, ONE part at a time.
        //
        // Only the parts the picks keep are cut and sent.
        for ((pos, i) in keep.withIndex()) {
            val id = UUID.randomUUID().toString()
            val label = "Video part ${kOff + pos + 1}/$partsTotal"
            addPending(PendingSend(id, t.convId, "media", label, preview, caption, 0f))
            retryable[id] = t
            // Every part id maps to this one launched job, so cancelling through any part's id
            // stops the whole loop.
            sendJobs[id] = coroutineContext[Job]!!
            var sent: ChatMessage? = null
            var stop = false
            try {
                // The clip range is the WHOLE video divided by the WHOLE count,
                // so part k is the same slice however many of its parts are
                // being re-sent.
                val a = lo + span * i / n
                // The last part ends exactly at lo + span, so the integer division never drops the
                // remainder. For example, lo 0, span 10 and n 3 give 0–3, 3–6 and 6–10.
                val b = if (i == n - 1) lo + span else lo + span * (i + 1) / n
                VideoCompressor.clip = a to b
                val cut = VideoCompressor.compress(app, d.uri, d.size, hd) { f ->
                    setProgress(id, f * 0.5f, "Making part ${kOff + pos + 1}")
                }
                    // Name the real reason the part could not be cut.
                    ?: throw IllegalStateException(
                        "Could not cut part ${kOff + pos + 1} (${VideoCompressor.lastOutcome})"
                    )
                try {
                    val cap = if (caption.isBlank()) "" else "$caption · "
                    val partCaption = "${cap}Part ${kOff + pos + 1}/$partsTotal"
                    // The reply is attached only to part 1 of the whole video, never to the first
                    // part of a re-send.
                    cut.stream().use { input ->
                        sent = deliverFile(
                            t,
                            eng,
                            input,
                            cut.size,
                            "${d.name.substringBeforeLast('.')}-part${kOff + pos + 1}.mp4",
                            "video/mp4",
                            partCaption,
                            frame?.thumb,
                            frame?.w ?: 0,
                            frame?.h ?: 0,
                            { f -> setProgress(id, f / 2 + 0.5f) },
                            false,
                            hd,
                            if (kOff + pos == 0) reply else null
                        )
                    }
                } finally {
                    cut.close()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val msg = when (e) {
                    is LegacyDeviceException ->
                        "${t.name} uses a very old version of the app that cannot receive this."
                    is IllegalStateException -> e.message
                    else -> "Could not send part ${kOff + pos + 1}. Check your connection and try again."
                }
                setChatError(msg)
                stop = true
            } finally {
                // The shared clip range is cleared after every part, whether it succeeded or
                // failed.
                VideoCompressor.clip = null
                retryable.remove(id)
                if (sent == null) {
                    // Remember which parts are still to go, so a re-send
                    // carries on from this part instead of starting over.
                    val left = keep.drop(pos).toSet()
                    // The failed part and every later kept part are marked true, indexed by part
                    // number. Unpicked parts stay false. kOff + pos lets a re-send resume the same
                    // numbering.
                    failedParts[id] = AppViewModel.FailedParts(
                        d,
                        caption,
                        hd,
                        reply,
                        // indexed by PART NUMBER
                        List(n) { it in left },
                        n,
                        kOff + pos,
                        partsTotal
                    )
                    sendJobs.remove(id)
                    // A cancelled send shows no error.
                    if (cancelledSends.remove(id)) setChatError(null) // no error for something they chose
                    markFailed(id)
                    // NonCancellable lets the refresh run even when this job was cancelled.
                    withContext(NonCancellable) { onSendFailed(t) }
                } else {
                    finishSend(id, t.convId, sent, preview)
                }
            }
            if (stop) break  // stop here; the remaining parts were never made
        }
        VideoCompressor.clip = null
}
