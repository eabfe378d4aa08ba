package com.obrafen.app

import android.app.Application
import android.net.Uri
import java.io.ByteArrayInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Set (or clear, when null) the group picture: the image is read, scaled,
 * uploaded as media with a thumbnail, and the resulting reference applied. */
suspend fun setGroupPicture(engine: GroupEngine, gid: Int, uri: Uri?, eng: MessagingEngine, app: Application, model: AppViewModel) {
        // A null uri clears the picture without reading or uploading anything.
        if (uri == null) { engine.setPicture(gid, null); return }
        val bytes = withContext(Dispatchers.IO) {
            // Reading is capped at 40 MiB; a null stream throws here.
            app.contentResolver.openInputStream(uri)!!.use { model.readLimited(it, 40 * 1024 * 1024) }
        }
        val p = withContext(Dispatchers.Default) {
            // Decoding runs off the main thread; an unreadable image throws this message.
            val bmp = ImageTools.decodeFit(bytes, 640) ?: error("This picture cannot be read")
            ImageTools.prepareBitmap(bmp, 80)
        }
        val ref = eng.uploadMedia(ByteArrayInputStream(p.jpeg), p.jpeg.size.toLong(), "group.jpg", "image/jpeg",
            p.thumb, p.w, p.h, true, { })
        engine.setPicture(gid, ref)
}
