package com.obrafen.app

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Turn a multi-selection (first 10 items, images and videos only) into drafts: a single usable item goes through the single-media flow, several become an album draft. */
internal suspend fun AppViewModel.pickMany(uris: List<Uri>, app: Application) {
    try {
        val drafts = mutableListOf<MediaDraft>()
        // Only the first 10 URIs are considered, before filtering, so skipped items still use up
        // slots.
        uris.take(10).forEach { uri ->
            val info = withContext(Dispatchers.IO) { info(app, uri) }
            val isImage = info.mime.startsWith("image/") && info.mime != "image/gif"
            val isVideo = info.mime.startsWith("video/")
            if (!isImage && !isVideo) return@forEach
            val bmp = withContext(Dispatchers.IO) { preview(this@pickMany, isImage, app, uri) }
            // Seconds become truncated milliseconds: 2.5 s gives 2500.
            val durMs = if (isVideo) (withContext(Dispatchers.IO) { dur(this@pickMany, app, uri) } * 1000).toLong() else 0L
            val width = if (isVideo) withContext(Dispatchers.IO) { side(this@pickMany, app, uri) } else 0
            // In the private area the picked URI is used as-is; otherwise the file is kept first.
            val draftUri = if (privateArea) uri
                else withContext(Dispatchers.IO) { pickManyKeep(uri, this@pickMany, info, app) }
            drafts.add(MediaDraft(draftUri!!, info.name, info.mime, info.size, bmp, isVideo, durMs, width))
        }
        // With no usable item, no state changes.
        if (drafts.size == 1) pickMedia(drafts[0].uri)
        else if (drafts.size > 1) albumDraft = drafts
    } catch (_: Exception) {
        chatError = "These files cannot be opened."
    }
}
