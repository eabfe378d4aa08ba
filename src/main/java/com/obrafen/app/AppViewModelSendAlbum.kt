package com.obrafen.app

import android.app.Application
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlin.coroutines.coroutineContext

/**
 * Send a multi-image (or mixed) batch as a sequential run of individual
 * messages.
 *
 * The first message carries the shared caption and the reply-to; the rest
 * are sent captionless and without a reply-to. Each item is finished and
 * removed from the outbox once its attempt ends. A failure shows an error
 * and skips the rest of the run; at the end every item of the batch is
 * removed from the outbox.
 */
internal suspend fun AppViewModel.sendAlbum(
    list: List<MediaDraft>,
    caption: String,
    t: AppViewModel.Target,
    eng: MessagingEngine,
    hd: Boolean,
    reply: ChatMessage?,
    tag: String,
    app: Application
) {
    var stopped = false
    var index = 0
    try {
        for (md in list) {
            // idx is read before the increment, so it is 0-based while index is already 1-based
            // for the status note: the first item shows "Sending 1 of N".
            val idx = index++
            if (stopped) break
            Transfers.note.value = "Sending $index of ${list.size}"
            val clientId = UUID.randomUUID().toString()
            val capForThis = if (idx == 0) caption else ""
            val thumb = md.preview?.let { ImageTools.small(it, 480) }
            addPending(
                PendingSend(
                    clientId, t.convId, "media", if (md.isVideo) "Video" else "Photo",
                    thumb, capForThis, 0f
                )
            )
            // Maps this clientId to the running coroutine's Job; the !! throws if the context
            // holds no Job.
            sendJobs[clientId] = coroutineContext[Job]!!
            var sent: ChatMessage? = null
            try {
                if (!md.isVideo) {
                    val bytes = withContext(Dispatchers.IO) { readMediaBytes(app, md, this@sendAlbum) }
                    val p = withContext(Dispatchers.Default) { prepareAlbumImage(bytes, hd) }
                    val stream = ByteArrayInputStream(p.jpeg)
                    sent = deliverFile(
                        t, eng, stream, p.jpeg.size.toLong(),
                        md.name.substringBeforeLast('.') + ".jpg", "image/jpeg",
                        capForThis, p.thumb, p.w, p.h,
                        { f -> setProgress(clientId, f) }, false, hd,
                        // Only the first item gets the reply-to.
                        if (idx == 0) reply else null, tag
                    )
                } else {
                    // Checked before compression so the run stops early; this message reaches the
                    // user verbatim through the IllegalStateException branch below.
                    if (md.size <= 0L) throw IllegalStateException("This video's size cannot be read")
                    val frame = withContext(Dispatchers.IO) { draftVideoFrame(app, md) }
                    // The first half of the progress bar covers compression.
                    val comp = VideoCompressor.compress(app, md.uri, md.size, hd) { f ->
                        setProgress(clientId, f * 0.5f, if (hd) "Preparing HD" else "Making it smaller")
                    }
                    try {
                        // Fall back to the original file when it was not compressed.
                        val stream = comp?.stream()
                            ?: app.contentResolver.openInputStream(md.uri)
                            ?: throw IllegalStateException("This video cannot be opened")
                        // Must match whichever stream was opened: the compressed size or the
                        // original file's size.
                        val outSize = if (comp != null) comp.size else md.size
                        stream.use { input ->
                            sent = deliverFile(
                                t, eng, input, outSize,
                                if (comp != null) md.name.substringBeforeLast('.') + ".mp4" else md.name,
                                if (comp != null) "video/mp4" else md.mime,
                                capForThis, frame?.thumb, frame?.w ?: 0, frame?.h ?: 0,
                                { f -> setProgress(clientId, if (comp != null) f / 2 + 0.5f else f) },
                                false, hd, if (idx == 0) reply else null, tag
                            )
                        }
                    } finally {
                        // Runs after the stream is closed, whether delivery succeeded or threw.
                        comp?.close()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setChatError(
                    if (e is LegacyDeviceException)
                        "${t.name} uses a very old version of the app that cannot receive this."
                    else if (e is IllegalStateException) e.message
                    else "Could not send file ${idx + 1} of ${list.size}. Check your connection and try again."
                )
                // The loop breaks at the top of the next pass, so this item's finally block still
                // runs.
                stopped = true
            } finally {
                // Runs on success and failure alike; sent stays null when the attempt failed.
                finishSend(clientId, t.convId, sent, thumb)
                outboxDelete(md.uri)
            }
        }
    } finally {
        // Also removes items never reached after a failure or cancellation; items already handled
        // are deleted a second time.
        list.forEach { md -> outboxDelete(md.uri) }
    }
}
