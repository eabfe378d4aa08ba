/*
 * Delegates to the model's videoShortSide, passing the application along with the uri.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri

// 视频短边分辨率
internal suspend fun pickManySide(model: AppViewModel, app: Application, uri: Uri): Int {
    return model.videoShortSide(app, uri)
}
