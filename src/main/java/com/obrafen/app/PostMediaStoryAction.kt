/*
 * Posts one picked photo or video as a story through the given MessagingEngine. The picked file's
 * MIME type picks the branch: images are read, prepared off the main thread and uploaded as JPEG,
 * while videos are length-checked, compressed and streamed. Progress goes to model.setStoryBusy,
 * and each rejection in this code is thrown as an IllegalStateException.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Post a picked photo or video as a story. Photos are prepared as JPEG,
 * videos are limited to about 30 seconds and shrunk before upload; both
 * are uploaded as viewed-once media.
 */
internal class PostMediaStoryAction(
    private val app: Application,
    private val uri: Uri,
    private val model: AppViewModel,
) {
    suspend fun run(engine: MessagingEngine) {
        val file = withContext(Dispatchers.IO) { StoryMediaInfo(app, uri).describe() }
        val kind: String
        val ref: MediaRef
        if (file.mime.startsWith("image/")) {
            val bytes = withContext(Dispatchers.IO) { StoryMediaBytes(app, uri, model).read() }
            val image = withContext(Dispatchers.Default) { StoryImagePrep(bytes).prepare() }
                ?: throw IllegalStateException("This picture cannot be read")
            // The progress fraction f is shown as a truncated percent, so 0.427 becomes "Uploading
            // 42%".
            ref = engine.uploadMedia(
                ByteArrayInputStream(image.jpeg), image.jpeg.size.toLong(), "story.jpg", "image/jpeg",
                null, image.w, image.h, true,
            ) { f -> model.setStoryBusy("Uploading ${(f * 100).toInt()}%") }
            kind = "image"
        } else if (file.mime.startsWith("video/")) {
            // A non-positive size is rejected up front, because the size goes to the compressor
            // and serves as the fallback upload length.
            if (file.size <= 0) throw IllegalStateException("This video's size cannot be read")
            val seconds = withContext(Dispatchers.IO) { StoryVideoSeconds(model, app, uri).seconds() }
            // Half a second of slack: a 30.4-second clip passes and a 30.6-second one is rejected.
            if (seconds > 30.5) {
                throw IllegalStateException("Status videos can be up to 30 seconds.")
            }
            val compressed = VideoCompressor.compress(app, uri, file.size) { f ->
                model.setStoryBusy("Shrinking ${(f * 100).toInt()}%")
            }
            ref = try {
                // When compression returns null, the original video is streamed, with its
                // described size, so the upload length still matches the stream.
                val stream = compressed?.stream() ?: app.contentResolver.openInputStream(uri)
                    ?: throw IllegalStateException("This video cannot be opened")
                val size = compressed?.size ?: file.size
                stream.use {
                    engine.uploadMedia(
                        it, size, "story.mp4", "video/mp4",
                        null, 0, 0, true,
                    ) { f -> model.setStoryBusy("Uploading ${(f * 100).toInt()}%") }
                }
            } finally {
                // In finally, so the compressed result is closed whether the upload succeeds or
                // throws.
                compressed?.close()
            }
            kind = "video"
        } else {
            throw IllegalStateException("Pick a photo or a video")
        }
        engine.postStory(kind, "", 0, ref)
    }
}
