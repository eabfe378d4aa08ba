/*
 * Fetches a whole sealed video into memory and records either the bytes or a failure flag in
 * Compose state.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

internal suspend fun loadSealedVideo(
    media: MediaRef,
    whole: MutableState<ByteArray?>,
    failed: MutableState<Boolean>
) {
    try {
        whole.value = MediaTransfer.download(media.url, media.key, legacyIv = media.iv)
    } catch (e: Exception) {
        failed.value = true
    }
}
