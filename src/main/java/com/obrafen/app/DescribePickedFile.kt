/*
 * Forwards the picked file's uri to Picker.describe and suspends until it returns a PickedFile.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri

suspend fun describePickedFile(app: Application, uri: Uri): PickedFile =
        Picker.describe(app, uri)
