package com.obrafen.app

import android.app.Application
import android.net.Uri

import org.json.JSONObject

/**
 * Non-group targets are saved with group id 0; a null me stores uid "null".
 */
fun AppViewModel.startFileSendBlock(app: Application, key: String, target: AppViewModel.Target, label: String, info: PickedFile, uri: Uri) {
        // Save the attachment to the outbox under `key`, with its size as the shown text.
        Outbox.save(app, key, target.convId, target.groupId ?: 0, "file", label, sizeText(info.size),
            JSONObject().put("uid", me?.id.toString()), null, uri, info.name)
    }
