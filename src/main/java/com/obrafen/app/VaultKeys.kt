package com.obrafen.app

/**
 * All keys derived on-device from the vault passphrase. Held in memory; [wipe] overwrites
 * the key material.
 */
class VaultKeys(
    val id: String,
    val rootKey: ByteArray,
    val recordKey: ByteArray,
    val nameKey: ByteArray,
) {
    /** Overwrite the key material. */
    fun wipe() {
        // id is a String and is not wiped. Every holder of these arrays sees zeros afterwards.
        rootKey.fill(0)
        recordKey.fill(0)
        nameKey.fill(0)
    }
}
