package com.obrafen.app

import android.graphics.Bitmap

/**
 * Loads the sealed seed picture from [MemoryImages] at size 320.
 * Returns null on any failure, so a missing picture never keeps a dialog from showing.
 */
suspend fun loadSeedBitmap(ref: MediaRef): Bitmap? = runCatching {
    // Any exception, such as a bad key or iv, becomes null.
    MemoryImages.loadSealed(ref.url, ref.key, 320, ref.iv)
}.getOrNull()
