package com.obrafen.app

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Save a chat to a .txt file and open the share sheet.

// Loads the chat, resolves sender names, writes a .txt in the
// app cache exports folder and opens the system share sheet.

internal suspend fun AppViewModel.exportChat(
    title: String,
    app: Application,
    engine: MessagingEngine,
    convId: Int,
    names: Map<Int, String>,
) {
    val stored = withContext(Dispatchers.IO) { engine.store.all(convId) }
    val text = ChatExport.build(title, stored) { msg ->
        val meId = me?.id
        if (meId != null && msg.from == meId) {
            "You"
        } else {
            names[msg.from] ?: openConversation?.displayName ?: "Them"
        }
    }

    withContext(Dispatchers.IO) {
        val exports = File(app.cacheDir, "exports").apply { mkdirs() }
        // Earlier exports are deleted so the folder holds only this file.
        exports.listFiles()?.forEach { it.delete() }
        // Unsafe characters become spaces, e.g. "A/B: x" becomes "A B  x", capped at 40
        // characters.
        val safeTitle = title.replace(Regex("[^A-Za-z0-9 _.-]"), " ").trim().take(40)
        val file = File(exports, "Obrafen chat with $safeTitle.txt")
        // The leading byte-order mark helps readers detect UTF-8.
        file.writeText("\uFEFF$text", Charsets.UTF_8)
        file
    }.let { file ->
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chooser = Intent.createChooser(send, "Export chat")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        app.startActivity(chooser)
    }
}
