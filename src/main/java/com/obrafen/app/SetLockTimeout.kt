package com.obrafen.app

import org.json.JSONObject

// Stores the auto-lock timeout in the `k` settings record; false when it could not be saved.
suspend fun setLockTimeout(client: VaultClient, ms: Long): Boolean =
    runCatching {
        val cur = client.get('k', "settings")
        // Writes against the current record's version, or 0 when no record exists.
        client.put('k', "settings", JSONObject().put("lockMs", ms).toString().toByteArray(), cur?.version ?: 0)
    }.isSuccess
