package com.obrafen.app

import android.app.Application
import android.net.Uri

/** Shorter picture side of a local video. */
internal fun side(model: AppViewModel, app: Application, uri: Uri): Int = model.videoShortSide(app, uri)
