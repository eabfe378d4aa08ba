package com.obrafen.app

import android.app.Application
import android.net.Uri

/** Name/type/size probe of the picked content. */
internal fun info(app: Application, uri: Uri): PickedFile = Picker.describe(app, uri)
