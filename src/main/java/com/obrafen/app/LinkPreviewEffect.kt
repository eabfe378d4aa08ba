/*
 * Fetches a preview for the first URL in the draft text after a pause, storing it with its URL,
 * and clears both when the text holds no URL.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun linkPreviewEffect(
    actions: ChatActions,
    text: MutableState<String>,
    preview: MutableState<String?>,
    previewUrl: MutableState<String?>,
    dismissedUrl: MutableState<String?>,
) {
    val url = Rich.firstUrl(text.value)
    if (url == null) {
        preview.value = null
        previewUrl.value = null
        return
    }
    // Skips the URL already previewed or dismissed, so no fetch is repeated for it.
    if (url == previewUrl.value || url == dismissedUrl.value) return
    // Debounce while the user is still typing.
    delay(600)
    val up = actions.onPreview(url)
    if (up != null) {
        preview.value = up
        previewUrl.value = url
    }
}
