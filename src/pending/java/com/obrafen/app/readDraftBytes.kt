/*
 * Reads the draft's uri into bytes via readLimited and closes the stream afterward; a null stream
 * throws.
 */
package com.obrafen.app

import android.app.Application

suspend fun AppViewModel.readDraftBytes(app: Application, d: MediaDraft): ByteArray {
    // Read at most 40 MiB.
    return app.contentResolver.openInputStream(d.uri)!!.use { readLimited(it, 41943040) }
}
