/*
 * Builds a preview bitmap for a picked uri: images are decoded from a capped read, and other files
 * get a video frame.
 */
package com.obrafen.app

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

internal suspend fun pickManyPreview(
    isImage: Boolean, app: Application, uri: Uri, model: AppViewModel,
): Bitmap? {
    return if (isImage) {
        // This yields null if the stream cannot be opened.
        app.contentResolver.openInputStream(uri)?.use { input ->
            // 缩略图：最多读取 40MB，解码到约 480px
            ImageTools.decodeFit(model.readLimited(input, 40 * 1024 * 1024), 480)
        }
    } else {
        // 非图片：取视频预览帧
        ImageTools.videoPreview(app, uri)
    }
}
