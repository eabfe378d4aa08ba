package com.obrafen.app

import android.app.Application

/** First frame of a picked video. */
suspend fun draftVideoFrame(app: Application, d: MediaDraft): PreparedImage? =
    ImageTools.videoFrame(app, d.uri)
