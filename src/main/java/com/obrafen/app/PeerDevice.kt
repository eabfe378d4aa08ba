package com.obrafen.app

/** A device of a user, with its identity key. */
class PeerDevice(val userId: Int, val deviceId: Int, val client: String?, val identity: ByteArray?) {
    /**
     * Only the exact value "app" counts; null or anything else is false.
     */
    val isApp: Boolean get() = client == "app"
    /** The first 32 hex characters of the identity's SHA-256, or empty without an identity. */
    val fingerprint: String
        get() {
            // Empty means no identity key, never a hash of one.
            val id = identity ?: return ""
            return VaultCrypto.hex(VaultCrypto.sha256Bytes(id)).take(32)
        }
}
