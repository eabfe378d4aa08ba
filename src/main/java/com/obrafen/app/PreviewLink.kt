/*
 * Keeps the link-preview state in step with the first URL in the text, skipping URLs already
 * previewed or dismissed.
 */
package com.obrafen.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Debounced link-preview fetch for the first URL in [text]. A small delay means we only fetch
 * once the user pauses typing.
 */
suspend fun previewLink(
    actions: ChatActions,
    text: MutableState<String>,
    preview: MutableState<String?>,
    previewUrl: MutableState<String?>,
    dismissedUrl: MutableState<String?>,
) {
    val url = Rich.firstUrl(text.value)
    // With no URL left, both preview slots are cleared so a stale card disappears.
    if (url == null) {
        preview.value = null
        previewUrl.value = null
        return
    }
    if (url == previewUrl.value || url == dismissedUrl.value) return
    delay(600)
    val og = actions.onPreview(url)
    // A null result keeps the previous preview and URL in place.
    if (og != null) {
        preview.value = og
        previewUrl.value = url
    }
}
