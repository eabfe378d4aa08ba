/*
 * Sends one picked photo or video. A video may be compressed first and is then streamed, while a
 * photo's bytes are prepared as a JPEG together with the strokes and sent from memory. Both
 * branches pass the data to deliverFile and map its progress onto the bar under key. Any exception
 * becomes a chat error, and finishSend then runs with the sent message, or with null.
 */
package com.obrafen.app

import android.app.Application
import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a picked photo or video from [draft] to [target], reporting progress
 * under [key]. Failures are shown through [setChatError]; [finishSend] runs on
 * every path.
 */
internal suspend fun AppViewModel.sendDraftContent(
    draft: MediaDraft, target: AppViewModel.Target, engine: MessagingEngine,
    caption: String, viewOnce: Boolean, hd: Boolean, reply: ChatMessage?,
    app: Application, key: String, localThumb: Bitmap?, strokes: List<DrawStroke>,
) {
    // Stays null when delivery throws, so finishSend still runs but learns that nothing was sent.
    var sent: ChatMessage? = null
    try {
        if (draft.isVideo) {
            // A zero or negative size is rejected before any thumbnail or compression work begins.
            if (draft.size <= 0) throw IllegalStateException("This video's size cannot be read")
            val thumb = withContext(Dispatchers.IO) { app.makeFrame(draft) }
            // Compression fills the first half of the progress bar, the upload the second.
            val compressed = VideoCompressor.compress(
                app, draft.uri, draft.size, hd
            ) { p -> setProgress(key, p * 0.5f, if (hd) "Preparing HD" else "Making it smaller") }
            try {
                // When compression returns null, the original file is streamed unchanged, with its
                // own size, name and MIME type.
                val stream = compressed?.stream() ?: app.contentResolver.openInputStream(draft.uri)
                    ?: throw IllegalStateException("This video cannot be opened")
                val size = compressed?.size ?: draft.size
                val name = if (compressed != null)
                    draft.name.substringBeforeLast('.') + ".mp4" else draft.name
                val mime = if (compressed != null) "video/mp4" else draft.mime
                // With compression, upload progress p maps to 0.5 + p/2, so p = 0.4 gives 0.7;
                // without it, the upload fills the whole bar.
                stream.use {
                    sent = deliverFile(target, engine, it, size, name, mime, caption,
                        thumb?.thumb, thumb?.w ?: 0, thumb?.h ?: 0,
                        { p -> setProgress(key, if (compressed != null) 0.5f + p / 2 else p) },
                        viewOnce && target.groupId == null,
                        hd, reply)
                }
            } finally {
                // Released even when delivery throws, after use has already closed the stream.
                compressed?.close()
            }
        } else {
            val raw = withContext(Dispatchers.IO) { app.readDraftBytes(draft) }
            // Image preparation runs on the Default dispatcher, off the main thread.
            val prepared = withContext(Dispatchers.Default) { prepareImage(raw, hd, strokes) }
            val bytes = prepared.jpeg
            sent = deliverFile(target, engine, ByteArrayInputStream(bytes), bytes.size.toLong(),
                draft.name.substringBeforeLast('.') + ".jpg", "image/jpeg", caption,
                prepared.thumb, prepared.w, prepared.h,
                { p -> setProgress(key, p) }, viewOnce && target.groupId == null,
                hd, reply)
        }
    } catch (e: Exception) {
        setChatError(when {
            e is LegacyDeviceException -> "${target.name} uses a very old version of the app that cannot receive this."
            // These messages are shown as written, such as the unreadable-size message above.
            e is IllegalStateException -> e.message
            else -> "Could not send the ${if (draft.isVideo) "video" else "photo"}. Check your connection and try again."
        })
    } finally {
        finishSend(key, target.convId, sent, localThumb)
    }
}
