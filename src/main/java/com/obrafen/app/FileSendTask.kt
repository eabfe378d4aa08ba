package com.obrafen.app

import android.app.Application
import android.net.Uri
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends one file: reads its info, shows a pending bubble, then delivers it. On failure
// it remembers the failed file so it can be retried.
class FileSendTask(
    private val again: Boolean,
    private val model: AppViewModel,
    private val key: String,
    private val target: AppViewModel.Target,
    private val app: Application,
    private val uri: Uri,
    private val reply: ChatMessage?,
    private val engine: MessagingEngine,
) {
  suspend operator fun invoke() {
    var delivered: ChatMessage? = null
    // Used in the error text if reading the file info throws before the real name is known.
    var name = "file"
    try {
      val info = withContext(Dispatchers.IO) { describePickedFile(app, uri) }
      name = info.name
      val total = info.size
      // A zero (or unreadable) size means the provider can't tell how big the file is.
      if (total <= 0) throw IllegalStateException("This file's size cannot be read")
      // Show it in the chat at once, as a "sending…", so you see your file going.
      if (!again) model.addPending(PendingSend(
          key, target.convId, "file", name, null, "", 0f, sizeText(total)))
      // Files of up to 50 MB get an extra pass on the IO dispatcher before delivery.
      if (!again && total in 1L..52_428_800L) withContext(Dispatchers.IO) {
        model.startFileSendBlock(app, key, target, name, info, uri)
      }
      val stream = app.contentResolver.openInputStream(uri)
          ?: throw IllegalStateException("This file cannot be opened")
      stream.use {
        delivered = model.deliverFile(
            target, engine, it, info.size, info.name, info.mime, "", null, 0, 0,
            { f -> model.setProgress(key, f, sizeText(info.size)) }, false, false, reply,
            key = key,
        )
      }
    } catch (e: Exception) {
      // IllegalStateException messages from the checks above are shown to the user exactly as
      // written.
      model.setChatError(when (e) {
        is LegacyDeviceException -> "${target.name} uses a very old version of the app " +
            "that cannot receive this."
        // A cancelled send shows no error.
        is CancellationException -> null
        is IllegalStateException -> e.message
        else -> "Could not send $name. Check your connection and try again."
      })
      // Keep enough to retry, unless the peer genuinely can't receive files.
      if (e !is LegacyDeviceException && model.pendingSends.any { it.key == key }) {
        // Only a send that still has a pending bubble under this key is kept for retry.
        model.failedFiles[key] = AppViewModel.FailedFile(uri, reply)
      }
    } finally {
      // A key recorded in failedFiles keeps its bubble as failed; otherwise the send finishes,
      // with delivered still null if anything threw.
      if (key in model.failedFiles) model.markFailed(key) else model.finishSend(key, target.convId, delivered)
    }
  }
}
