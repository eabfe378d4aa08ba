package com.obrafen.app

import android.app.Application

/** The frame taken from the draft's video to send along with it. */
internal fun prepareVideoFrame(
    app: Application,
    d: MediaDraft,
): PreparedImage = ImageTools.videoFrame(app, d.uri)
