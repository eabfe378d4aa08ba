/*
 * Copies a picked uri into the outbox under a random name and returns the copy's file uri, or the
 * original uri if space is short or any step throws.
 */
package com.obrafen.app

import android.app.Application
import android.net.Uri
import java.io.File
import java.util.UUID

internal suspend fun pickManyKeep(
    uri: Uri, model: AppViewModel, file: PickedFile, app: Application,
): Uri = runCatching {
    val dir = model.outboxDir()
    // 拷入沙盒前需在文件大小之外保留 300MB 可用空间，否则沿用原 uri
    val need = 300L * 1024 * 1024
    if (dir.usableSpace >= file.size + need) {
        val ext = file.name.substringAfterLast('.', "").let {
            // A name like clip.MP4 keeps MP4, while no dot, a symbol, or an extension longer than
            // five characters gives bin.
            if (it.length in 1..5 && it.all { ch -> ch.isLetterOrDigit() }) it else "bin"
        }
        val target = File(dir, "${UUID.randomUUID()}.$ext")
        app.contentResolver.openInputStream(uri)!!.use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        Uri.fromFile(target)
    } else uri
}.getOrElse { uri }
