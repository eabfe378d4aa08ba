package com.obrafen.app

import android.graphics.Bitmap
import android.net.Uri

/**
 * One selected (not yet sent) media item. Carries no body bytes, only the
 * source [uri] and its metadata; [durationMs] and [shortSide] default to zero.
 */
class MediaDraft(
    val uri: Uri,
    val name: String,
    val mime: String,
    val size: Long,
    val preview: Bitmap?,
    val isVideo: Boolean,
    val durationMs: Long = 0,
    val shortSide: Int = 0
) {
    /** Selection flags for this item; empty until set. */
    @Volatile var pick: List<Boolean> = emptyList()
    /** The trim window in ms (TrimBar); 0..0 means the whole video. */
    @Volatile var trimStart: Long = 0
    @Volatile var trimEnd: Long = 0
    fun trimmed(): Boolean = isVideo && trimEnd > trimStart && (trimStart > 0 || trimEnd < durationMs)
}
