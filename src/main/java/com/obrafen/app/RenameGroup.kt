package com.obrafen.app

suspend fun renameGroup(engine: GroupEngine, groupId: Int, name: String, description: String) {
    // Both fields are trimmed; if this call throws, the preview refresh is skipped.
    engine.setInfo(groupId, name.trim(), description.trim())
    // A failed preview refresh is ignored; the rename itself already went through.
    runCatching {
        engine.refreshInvitePreview(groupId)
    }
}
