package com.obrafen.app

/**
 * The active session: the bearer token + profile + the live VaultClient.
 * In-memory, never persisted.
 */
object Session {
    /**
     * These fields are read and written from different threads without a lock.
     */
    @Volatile var token: String? = null
    @Volatile var me: Profile? = null
    @Volatile var vault: VaultClient? = null
    /** The server's state-root seq for this session. */
    @Volatile var rootVersion: Int = 0

    /** Drop everything and wipe the vault's keys. */
    fun wipe() {
        token = null
        me = null
        // Keys are wiped while the vault is still reachable. After it is nulled they could not be.
        vault?.keys?.wipe()
        vault = null
        rootVersion = 0
    }

    /** Drop token/profile/vault references but do NOT wipe the keys. */
    internal fun detach() {
        // The keys stay intact for any other holder of this vault.
        token = null
        me = null
        vault = null
        rootVersion = 0
    }
}
