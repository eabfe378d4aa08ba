/*
 * Gets the picked file's description for a uri by delegating to Picker.describe.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri

internal suspend fun pickManyInfo(app: Application, uri: Uri): PickedFile {
    return Picker.describe(app, uri)
}
