/*
 * Gets a picked video's length in seconds through the view model's videoSeconds.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri

internal class StoryVideoSeconds(
    private val model: AppViewModel,
    private val app: Application,
    private val uri: Uri,
) {
    fun seconds(): Double = model.videoSeconds(app, uri)
}
