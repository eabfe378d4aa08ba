/*
 * Saves the bytes under the media's name and MIME type, returning Saver's success flag.
 */
package com.obrafen.app

import android.app.Application

fun saveMediaBytes(app: Application, media: MediaRef, bytes: ByteArray): Boolean {
    return Saver.save(app, media.name, media.mime, bytes)
}
