package com.obrafen.app

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.json.JSONObject

// Sends a one-to-one chat message: it is saved locally first, then delivered.
internal class SendChatCoroutine(private val engine: MessagingEngine, private val conversation: Conversation, private val clean: String, private val replyToMid: String?, private val rich: String?, private val preview: String?, private val viewModel: AppViewModel, private val replyServerId: Int?) {
    // The message is queued locally and kept in the outbox before delivery is tried.
    // If no delivered message comes back, it is shown as failed.
    suspend fun run() {
        try {
            val local = engine.queueTextLocal( // Persist the message locally first
                conversation.id,
                clean,
                replyToMid,
                rich,
                preview,
                { viewModel.queueProcessorStarted.set(false); viewModel.processOutbox() },
            )

            // Keep a copy in the outbox too, under the same id. The text goes in as bytes,
            // with no file uri.
            Outbox.save(
                viewModel.getApplication(), local.mid, conversation.id, 0, "text", "Message", "",
                JSONObject().put("uid", viewModel.me?.id.toString()).put("ts", local.ts).put("reply", replyToMid ?: "").put("rich", rich ?: "").put("lp", preview ?: ""),
                clean.toByteArray(Charsets.UTF_8), null, "text.txt",
            )

            // Completed from the delivery side; awaited below when no delivered message
            // came back.
            val done = CompletableDeferred<Unit>()
            // Launched in the view model's scope, so it runs alongside deliver and is not
            // cancelled with this call.
            viewModel.viewModelScope.launch { delivery(done, engine, local, viewModel) }

            // Stays null if deliver throws or returns null; both lead to the failed path below.
            var real: ChatMessage? = null
            try {
                // Each own message reported back is mapped from its server id to its mid before it
                // is merged.
                real = engine.deliver(local, conversation.otherUserId, replyServerId, { mine -> mine.serverId?.let { viewModel.serverIdToMid[it] = mine.mid }; viewModel.mergeMessage(mine) }, done)
            } catch (e: Exception) {
                // The error is only reported, not rethrown, so the failed handling below still
                // runs.
                val why = when (e) {
                    is LegacyDeviceException -> "${conversation.displayName} uses a very old version of the app that cannot receive this."
                    is IdentityChangedException -> {
                        // Remember whose key changed so the dialog knows what to act on.
                        viewModel.changedKey = e.userId to e.deviceId
                        "${conversation.displayName}'s safety number changed. Messages are paused until you check it and accept it."
                    }
                    else -> "Could not send. It will be tried again."
                }
                viewModel.chatError = why
            }
            // No delivered message: once the outcome has settled, mark the stored copy failed.
            if (real == null) {
                // If done fails or is cancelled, await throws and the stored status is left as it
                // was.
                val settled = try { done.await(); true } catch (e: Exception) { false }
                if (settled) {
                    try {
                        engine.store.update(local.convId, local.mid) { it.copy(status = "failed") }
                    } catch (e: Exception) {
                        // The local copy is still shown below.
                    }
                }
            }
            // Shown as failed even when the stored update was skipped or failed.
            viewModel.showLocal(real ?: local.copy(status = "failed"))
        } catch (e: Exception) {
            // Anything not handled above, such as failing to save the local copy.
            viewModel.chatError = "Could not save the message: ${e.message}"
        }
    }

}

/** Stores the queued text (dropping its outbox copy), then lets the delivery go on. */
internal suspend fun delivery(done: CompletableDeferred<Unit>, engine: MessagingEngine, local: ChatMessage, viewModel: AppViewModel) {
    sendChatBody(CompletableDeferred(), engine, local, viewModel)
    done.complete(Unit)
}
