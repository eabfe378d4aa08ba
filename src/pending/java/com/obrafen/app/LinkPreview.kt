package com.obrafen.app

import org.json.JSONObject

// Fetch a link preview, shrink its image if it has one, and clean the result.
suspend fun linkPreviewFor(url: String, m: AppViewModel): String? {
    // A failed or empty fetch gives no preview.
    val p = runCatching { Api.linkPreview(url) }.getOrNull() ?: return null
    val image = str(p, "image")?.let { m.shrinkDataImage(it) }
    // URL defaults to the requested one; image is added only when one came back.
    return Rich.cleanPreview(JSONObject().put("url", p.optString("url", url))
        .put("title", txt(p, "title")).put("description", txt(p, "description"))
        .put("site", txt(p, "site"))
        .apply { image?.let { put("image", it) } })
}
