/*
 * Stores the decrypted video bytes in state, or sets the failed flag instead.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

/** Download + decrypt the full video; any failure marks it as failed. */
suspend fun loadWholeVideo(media: MediaRef, whole: MutableState<ByteArray?>, failed: MutableState<Boolean>) {
    try {
        val plain = MediaTransfer.download(media.url, media.key, iv = media.iv)
        // Reached only after download returns, so a thrown exception leaves whole unchanged.
        whole.value = plain
    } catch (_: Exception) {
        failed.value = true
    }
}
