/*
 * Uploads a list of media drafts one at a time to one conversation, adding each as a pending send
 * in the view model with its own progress and a "Sending n of total" note. Photos are read on the
 * IO dispatcher and re-encoded to JPEG on the Default dispatcher. Videos are sent compressed when
 * the compressor returns a result, and otherwise from their original content URI. Each file's
 * pending entry is finished in a finally block, so this happens whether the file succeeded or
 * failed. Cancellation is rethrown; any other exception becomes a chat error and ends the loop.
 */
package com.obrafen.app

import android.app.Application
import java.io.ByteArrayInputStream
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Sends several photos or videos one after another under one album tag.
 *
 * Only the first file carries the caption and the reply. Sending stops after
 * the first file that fails with an error message.
 */
private class AlbumSender(
    private val list: List<MediaDraft>,
    private val caption: String,
    private val model: AppViewModel,
    private val target: AppViewModel.Target,
    private val engine: MessagingEngine,
    private val hd: Boolean,
    private val reply: ChatMessage?,
    private val tag: String,
    private val app: Application,
) {
    suspend fun send(scope: CoroutineScope) {
        var uploaded = 0
        var stopped = false
        try {
            for (d in list) {
                if (stopped) break
                // Because the loop breaks after the first failure, i is both the count of files
                // already sent and d's position in the list; the third of five files gives i=2 and
                // "Sending 3 of 5".
                val i = uploaded
                Transfers.note.value = "Sending ${i + 1} of ${list.size}"
                val id = UUID.randomUUID().toString()
                val c = if (i == 0) caption else ""
                val isVideo = d.isVideo
                val tinyThumb = d.preview?.let { ImageTools.small(it, 480) }
                model.addPending(
                    PendingSend(id, target.convId, "media",
                        if (isVideo) "Video" else "Photo", tinyThumb, c, 0f)
                )
                // Every file stores the same Job taken from the scope, so cancelling through any
                // pending id cancels the rest of the album too. The `!!` throws if the scope has
                // no Job.
                model.sendJobs[id] = scope.coroutineContext[Job]!!
                var m: ChatMessage? = null
                try {
                    if (!isVideo) {
                        val raw = withContext(Dispatchers.IO) { DraftUtil.readDraftBytes(app, d, model) }
                        val jpeg = withContext(Dispatchers.Default) { preparePhoto(raw, hd) }
                        val stream = ByteArrayInputStream(jpeg.jpeg)
                        m = model.deliverFile(target, engine, stream, jpeg.jpeg.size.toLong(),
                            d.name.substringBeforeLast('.') + ".jpg", "image/jpeg", c, jpeg.thumb, jpeg.w, jpeg.h,
                            { model.setProgress(id, it) }, false, hd, if (i == 0) reply else null, tag)
                    } else {
                        // The size is passed to the compressor and is also the byte count used
                        // when the original file is sent uncompressed.
                        if (d.size <= 0L) throw IllegalStateException("This video's size cannot be read")
                        val frame = withContext(Dispatchers.IO) { DraftUtil.readVideoFrame(app, d) }
                        // Compression fills the first half of the progress bar.
                        val compressed = VideoCompressor.compress(app, d.uri, d.size, hd) { model.setProgress(id, it * 0.5f, if (hd) "Preparing HD" else "Making it smaller") }
                        try {
                            val stream = compressed?.stream() ?: app.contentResolver.openInputStream(d.uri)
                                ?: throw IllegalStateException("This video cannot be opened")
                            val bytes = compressed?.size ?: d.size
                            val name = if (compressed != null) d.name.substringBeforeLast('.') + ".mp4" else d.name
                            val mime = if (compressed != null) "video/mp4" else d.mime
                            stream.use {
                                // With compression, upload progress fills the second half of the
                                // bar, so p=0.4 shows 0.7. Without compression, the upload uses
                                // the whole bar.
                                m = model.deliverFile(target, engine, it, bytes, name, mime, c, frame?.thumb, frame?.w ?: 0, frame?.h ?: 0,
                                    { p -> model.setProgress(id, if (compressed != null) p / 2 + 0.5f else p) }, false, hd, if (i == 0) reply else null, tag)
                            }
                        } finally { compressed?.close() }
                    }
                    // This counter only advances after deliverFile returns without throwing.
                    uploaded = i + 1
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than turned into a chat error. The finally
                    // blocks still run.
                    throw e
                } catch (e: Exception) {
                    // An IllegalStateException shows its own message, such as the unreadable-size
                    // case above.
                    val msg = when (e) {
                        is LegacyDeviceException -> "${target.name} uses a very old version of the app that cannot receive this."
                        is IllegalStateException -> e.message
                        else -> "Could not send file ${i + 1} of ${list.size}. Check your connection and try again."
                    }
                    model.setChatError(msg)
                    stopped = true
                } finally {
                    model.finishSend(id, target.convId, m, tinyThumb)
                    // This removes only this file's outbox entry. The outer finally also covers
                    // files that were never reached after a stop or a cancellation.
                    model.outboxDelete(d.uri)
                }
            }
        } finally {
            // Whether sending finished or stopped early, every file leaves the outbox.
            for (d in list) model.outboxDelete(d.uri)
        }
    }
}
