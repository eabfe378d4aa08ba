/*
 * Produces a prepared image from the video draft's URI through ImageTools.videoFrame.
 */
package com.obrafen.app

import android.app.Application

fun extractVideoFrame(app: Application, draft: MediaDraft): PreparedImage {
    return ImageTools.videoFrame(app, draft.uri)
}
