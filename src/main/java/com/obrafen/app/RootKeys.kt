package com.obrafen.app

/** Identity root key material; [wipe] zeroes it in place. */
class RootKeys(val id: String, val rootKey: ByteArray) {
    /**
     * The root key is copied, so wipe() here leaves the VaultKeys copy intact. Record and name
     * keys are passed as given.
     */
    fun withRecordKeys(recordKey: ByteArray, nameKey: ByteArray) = VaultKeys(id, rootKey.copyOf(), recordKey, nameKey)
    fun wipe() { rootKey.fill(0); }
}
