/*
 * Returns Picker.describe's result for a picked uri, passing the application through.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri

suspend fun describeAttachment(app: Application, uri: Uri) = Picker.describe(app, uri)
