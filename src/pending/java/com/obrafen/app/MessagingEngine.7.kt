package com.obrafen.app

import java.io.InputStream
import java.util.UUID

class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore,
    private val now: () -> Long,
) {
    /** Stores a new outgoing text message locally with status "sending" and returns it. */
    suspend fun queueText(
        convId: Int,
        text: String,
        replyToMid: String? = null,
        rich: String? = null,
        linkPreview: String? = null,
        onLocal: ((ChatMessage) -> Unit)? = null,
    ): ChatMessage {
        val message = ChatMessage(
            UUID.randomUUID().toString(),
            null,
            convId,
            myUserId,
            now(),
            "text",
            text,
            replyToMid,
            "sending",
            rich = rich,
            linkPreview = linkPreview,
        )
        // The callback receives the message before it is stored, so the caller has it even if
        // append throws.
        onLocal?.invoke(message)
        store.append(message)
        return message
    }

    /**
     * Encrypts and uploads a file and its optional thumbnail. Recipients on the website get the
     * legacy format: the whole file is read into memory and encrypted with an explicit IV.
     */
    suspend fun uploadMedia(
        input: InputStream,
        size: Long,
        name: String,
        mime: String,
        thumbJpeg: ByteArray?,
        w: Int,
        h: Int,
        web: Boolean,
        onProgress: (Float) -> Unit,
    ): MediaRef {
        val key = MediaCrypto.newKey()
        // 50331648 is 48 × 1024 × 1024. The declared size is checked before readBytes, so an
        // oversized file is refused without being loaded into memory.
        if (web) {
            // 48 MB
            if (size > 50331648L) {
                throw IllegalStateException("This file is too big to send to someone on the website (limit 48 MB)")
            }
            val iv = MediaCrypto.newIv()
            val bytes = input.readBytes()
            val fileId = MediaTransfer.uploadLegacy(key, iv, bytes, name, mime, onProgress)
            val thumbId: String?
            val thumbIv: ByteArray?
            if (thumbJpeg == null) {
                thumbId = null
                thumbIv = null
            } else {
                // The legacy thumbnail is encrypted under the file key, so it gets its own IV
                // instead of reusing iv.
                thumbIv = MediaCrypto.newIv()
                thumbId = MediaTransfer.uploadThumbLegacy(key, thumbIv, thumbJpeg)
            }
            // The recorded size is the count of bytes actually read, and the thumbnail key slot
            // repeats the file key.
            return MediaRef(
                fileId,
                key,
                name,
                bytes.size.toLong(),
                mime,
                0L,
                thumbId,
                if (thumbId != null) key else null,
                w,
                h,
                iv,
                thumbIv,
            )
        }
        val (fileId, uploadedSize) = MediaTransfer.uploadFile(key, input, size, name, mime, onProgress)
        val thumbId: String?
        val thumbKey: ByteArray?
        if (thumbJpeg == null) {
            thumbId = null
            thumbKey = null
        } else {
            // In the app format the thumbnail is encrypted under its own key rather than the file
            // key.
            thumbKey = MediaCrypto.newKey()
            thumbId = MediaTransfer.uploadThumb(thumbKey, thumbJpeg)
        }
        return MediaRef(fileId, key, name, uploadedSize, mime, 0L, thumbId, thumbKey, w, h)
    }

    /**
     * Nothing is stored if the upload throws. The message is stored as "sending" before delivery,
     * so a failed delivery leaves it in the store.
     */
    suspend fun sendFile(
        convId: Int,
        otherUserId: Int,
        input: InputStream,
        size: Long,
        name: String,
        mime: String,
        caption: String = "",
        thumbJpeg: ByteArray? = null,
        w: Int = 0,
        h: Int = 0,
        onProgress: (Float) -> Unit = {},
        viewOnce: Boolean = false,
        hd: Boolean = false,
        album: String? = null,
        replyToMid: String? = null,
        replyToServerId: Int? = null,
    ): ChatMessage {
        // The legacy upload is needed unless every member of the conversation uses the app.
        val web = !allOnApp(otherUserId)
        // hd is set only on the returned reference and does not change the upload.
        val ref = uploadMedia(input, size, name, mime, thumbJpeg, w, h, web, onProgress).copy(hd = hd)
        val message = ChatMessage(
            UUID.randomUUID().toString(),
            null,
            convId,
            myUserId,
            now(),
            "file",
            caption,
            replyToMid,
            "sending",
            ref,
            viewOnce = viewOnce,
            album = album,
        )
        store.append(message)
        val delivered = deliver(message, otherUserId, replyToServerId)
        if (!viewOnce) {
            return delivered
        }
        // A view-once message keeps no media reference on the sender's side.
        val cleared = delivered.copy(media = null)
        // deliver was given the message with its media, and only afterwards is the stored copy
        // replaced by one without it.
        store.update(convId, message.mid) { cleared }
        return cleared
    }
}
