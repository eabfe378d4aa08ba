/*
 * Describes a picked content Uri by delegating to Picker.describe with the application.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri

internal class StoryMediaInfo(
    private val app: Application,
    private val uri: Uri,
) {
    fun describe(): PickedFile = Picker.describe(app, uri)
}
