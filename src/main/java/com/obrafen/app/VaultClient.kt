package com.obrafen.app

import org.json.JSONException

/** Talks to the blind record store through [Api], doing all crypto in memory with the
 *  current session's [keys]. */
class VaultClient(val keys: VaultKeys) {

    /** Returns decrypted data + version, or null if not found. Throws on auth/crypto. */
    suspend fun get(cls: Char, logical: String): VaultRecord? {
        // The stored name is derived from nameKey, so the same class and logical key always map to
        // the same record for these keys.
        val name = VaultCrypto.recordName(keys, cls, logical)
        val got = Api.vaultGet(name) ?: return null
        // The record name is the AAD, so a blob stored under a different name fails to open.
        val data = VaultCrypto.open(keys.recordKey, name, got.first)
        return VaultRecord(data, got.second)
    }

    suspend fun put(cls: Char, logical: String, plain: ByteArray, baseVersion: Int): Int {
        val name = VaultCrypto.recordName(keys, cls, logical)
        return Api.vaultPut(name, VaultCrypto.seal(keys.recordKey, name, plain), baseVersion)
    }

    suspend fun delete(cls: Char, logical: String) {
        Api.vaultDelete(VaultCrypto.recordName(keys, cls, logical))
    }

    /** Sends all items in one batch; the result is keyed by each item's `logical`. */
    @Throws(JSONException::class)
    suspend fun putMany(items: List<Put>): Map<String, Int> {
        val byRec = LinkedHashMap<String, String>()
        val arr = items.map { p ->
            val n = VaultCrypto.recordName(keys, p.cls, p.logical)
            // If two items share cls and logical, the later one overwrites this entry, and they
            // collapse to one key in the result.
            byRec[n] = p.logical
            Triple(n, VaultCrypto.seal(keys.recordKey, n, p.plain), p.base)
        }
        // getValue throws if the response holds a name that was not sent in this batch.
        return Api.vaultBatch(arr).mapKeys { byRec.getValue(it.key) }
    }

    class Put(val cls: Char, val logical: String, val plain: ByteArray, val base: Int)
}
