package com.obrafen.app

import android.app.Application
import android.graphics.Bitmap
import java.io.ByteArrayInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** The work of [sendDraft]: sends a photo or video draft and settles its bubble either way. */
internal suspend fun AppViewModel.sendDraftWork(
    d: MediaDraft, app: Application, t: AppViewModel.Target,
    eng: MessagingEngine, caption: String, viewOnce: Boolean,
    hd: Boolean, reply: ChatMessage?, key: String,
    strokes: List<DrawStroke>, localThumb: Bitmap?
) {
    // Done up front only when the size is known and there is ample free space.
    if (d.size in 1..2_000_000_000L &&
        app.noBackupFilesDir.usableSpace > d.size + 300L * 1024 * 1024
    ) withContext(Dispatchers.IO) {
        reserveDraftSpace(app, key, t, d, caption, hd, viewOnce)
    }

    // The sent message; stays null when the send fails.
    var sentMsg: ChatMessage? = null
    try {
        if (!d.isVideo) {
            val rawBytes = withContext(Dispatchers.IO) { readMediaBytes(app, d, this@sendDraftWork) }
            // Decode + downscale + encode (+ strokes) off the main thread.
            val prep = withContext(Dispatchers.Default) { prepareJpeg(rawBytes, hd, strokes) }
            val progress: (Float) -> Unit = { f -> setProgress(key, f) }
            // The photo is always re-encoded, so "IMG_1.heic" goes up as "IMG_1.jpg".
            val jFile = d.name.substringBeforeLast('.') + ".jpg"
            // View-once only applies outside groups.
            val once  = viewOnce && t.groupId == null
            sentMsg = deliverFile(t, eng, ByteArrayInputStream(prep.jpeg),
                prep.jpeg.size.toLong(), jFile, "image/jpeg", caption,
                prep.thumb, prep.w, prep.h, progress, once, hd, reply, key = key)
        } else {
            // The size is the upload length and the compressor's input, so an unknown size stops
            // the send here.
            if (d.size <= 0L) throw IllegalStateException("This video's size cannot be read")
            val thumb: PreparedImage? = withContext(Dispatchers.IO) { draftVideoFrame(app, d) }
            // The trim window applies to this compression only.
            if (d.trimmed()) VideoCompressor.clip = d.trimStart to d.trimEnd
            val prep = try {
                VideoCompressor.compress(app, d.uri, d.size, hd) { f ->
                    setProgress(key, f * 0.5f,
                        if (hd) "Preparing HD" else "Making it smaller")
                }
            } finally {
                // The trim window is shared state on the compressor, so it is cleared even when
                // compression throws or is cancelled; otherwise the next video would be cut too.
                VideoCompressor.clip = null
            }
            // A trim that could not be applied is an error, not a fallback to
            // the whole video.
            if (d.trimmed() && prep == null)
                throw IllegalStateException("Could not trim the video " +
                    "(${VideoCompressor.lastOutcome})")
            try {
                val src = prep?.stream()
                    ?: app.contentResolver.openInputStream(d.uri)
                    ?: throw IllegalStateException("This video cannot be opened")
                // What goes up is the compressed file when there is one.
                val srcSize = prep?.size ?: d.size
                // "clip.mov" becomes "clip.mp4"; a name without a dot just gets ".mp4" added.
                val vName = if (prep != null) d.name.substringBeforeLast('.') + ".mp4" else d.name
                val vMime = if (prep != null) "video/mp4" else d.mime
                val th = thumb?.thumb; val w = thumb?.w ?: 0; val h = thumb?.h ?: 0
                // Compression filled the first half of the bar, so upload fills the second: upload
                // at 0.4 shows 0.7. Uncompressed, the upload uses the whole bar.
                val progress: (Float) -> Unit = { f -> setProgress(key, if (prep != null) 0.5f + f * 0.5f else f) }
                val once  = viewOnce && t.groupId == null
                sentMsg = src.use {
                    deliverFile(t, eng, it, srcSize, vName, vMime, caption, th, w, h,
                        progress, once, hd, reply, key = key)
                }
            } finally {
                prep?.close()
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Messages thrown above are shown to the user as they are.
        setChatError(when (e) {
            is LegacyDeviceException ->
                "${t.name} uses a very old version of the app that cannot receive this."
            is IllegalStateException -> e.message
            else -> "Could not send the ${if (d.isVideo) "video" else "photo"}. " +
                "Check your connection and try again."
        })
    } finally {
        // Settled one way or another: anything kept for retry is dropped now.
        retryable.remove(key)
        // A local copy, so the null check holds for the rest of the block.
        val sent = sentMsg
        if (sent == null) {
            // Keep everything needed to retry the very same send, drawing included.
            failedSends[key] = AppViewModel.FailedSend(d, caption, hd, viewOnce, strokes)
            sendJobs.remove(key)
            // A cancelled send shows no error.
            if (cancelledSends.remove(key)) setChatError(null)
            markFailed(key)
            // This still runs when the send was cancelled.
            withContext(NonCancellable) {
                onSendFailed(t)
            }
        } else {
            finishSend(key, t.convId, sent, localThumb)
        }
    }

}
