/*
 * Builds one outbox record for a photo or video draft from the target, the draft's details and the
 * caption, hd and view-once options, and stores it under the given key.
 */
package com.obrafen.app

import android.app.Application
import org.json.JSONObject

// Writes an outbox record for a media draft; nothing is encrypted or uploaded here.
private class SendDraftSaveCoroutine(private val app: Application, private val key: String, private val target: AppViewModel.Target, private val draft: MediaDraft, private val viewModel: AppViewModel, private val caption: String?, private val hd: Boolean, private val viewOnce: Boolean) {
    suspend fun run() {
        val cid = target.convId
        // A target with no group id is saved under group 0.
        val gid = target.groupId ?: 0
        val kind = if (draft.isVideo) "Video" else "Photo"
        val label = sizeText(draft.size)
        // The draft uri is passed instead of bytes, unlike text, which passes bytes and no uri.
        Outbox.save(
            app, key, cid, gid, "media", kind, label,
            JSONObject()
                .put("uid", viewModel.me?.id.toString())
                .put("name", draft.name).put("mime", draft.mime).put("size", draft.size)
                .put("video", draft.isVideo).put("dur", draft.durationMs).put("short", draft.shortSide)
                .put("ts0", draft.trimStart).put("ts1", draft.trimEnd)
                .put("cap", caption).put("hd", hd).put("once", viewOnce),
            null, draft.uri, draft.name,
        )
    }
}
