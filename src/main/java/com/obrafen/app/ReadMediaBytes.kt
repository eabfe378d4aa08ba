/*
 * Opens the draft's content stream and passes it to the model's readLimited with a limit of
 * 41,943,040 bytes (40 MiB); use closes the stream even if reading throws.
 */
package com.obrafen.app

import android.app.Application

fun readMediaBytes(app: Application, draft: MediaDraft, model: AppViewModel): ByteArray {
    return app.contentResolver.openInputStream(draft.uri)!!.use { model.readLimited(it, 40 * 1024 * 1024) }
}
