package com.obrafen.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

/** A small local preview bitmap for the draft. */
internal fun preview(model: AppViewModel, isImage: Boolean, app: Application, uri: Uri): Bitmap? = if (isImage)
    /**
     * A null stream from the resolver gives no preview rather than an error.
     */
    app.contentResolver.openInputStream(uri)?.use { ins ->
        ImageTools.decodeFit(model.readLimited(ins, 40 * 1024 * 1024), 1600) // bounded preview, never the full stream
    }
else ImageTools.videoPreview(app, uri)
