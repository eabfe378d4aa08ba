package com.obrafen.app

import android.app.Application
import android.net.Uri

internal class StoryMediaBytes(
    private val app: Application,
    private val uri: Uri,
    private val model: AppViewModel,
) {
    // Reads at most 40 MiB of the picked file.
    fun read(): ByteArray {
        // A null stream throws here; use closes the stream even when reading fails.
        return app.contentResolver.openInputStream(uri)!!.use { model.readLimited(it, 41943040) }
    }
}
