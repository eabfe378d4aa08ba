/*
 * Reads the picked avatar's bytes from a content URI; `use` closes the stream afterwards.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri

internal suspend fun AppViewModel.readAvatarBytes(app: Application, uri: Uri): ByteArray =
    app.contentResolver.openInputStream(uri)!!.use {
        // The limit passed is 20 MiB.
        readLimited(it, 20 * 1024 * 1024)
    }
