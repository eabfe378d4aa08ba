package com.obrafen.app

import android.app.Application
import android.net.Uri

/** Length of the picked video in seconds. */
internal fun pickManyDuration(
  model: AppViewModel,
  app: Application,
  uri: Uri,
): Double = model.videoSeconds(app, uri)
