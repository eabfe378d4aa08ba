package com.obrafen.app

import android.app.Application
import android.net.Uri

/** Duration of a local video, seconds. */
internal fun dur(model: AppViewModel, app: Application, uri: Uri): Double = model.videoSeconds(app, uri)
