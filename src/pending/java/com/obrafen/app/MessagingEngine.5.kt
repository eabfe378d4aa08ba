package com.obrafen.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MessagingEngine(private val signal: SignalStore) {

    private val cryptoLock = Mutex()

    /** Devices (userId to deviceId) without a usable session; they only ever get the placeholder. */
    private val lc1 = HashSet<Pair<Int, Int>>()

    /**
     * Encrypts [plain] for every device in [devs] under the crypto lock, fetching bundles and
     * building sessions for devices that have none yet. Devices without a usable session get the
     * placeholder text. With [lenient], a device whose session can't be established is marked and
     * skipped instead of failing the call. The signal store is committed on success and rolled
     * back on any error.
     */
    private suspend fun encryptFor(
        devs: List<DirDevice>,
        plain: ByteArray,
        lenient: Boolean,
    ): List<Triple<Int, Int, String>> = cryptoLock.withLock {
        try {
            // Marked devices are skipped so their bundles aren't fetched again on every call.
            val missing = devs.filter {
                !lc1.contains(it.userId to it.deviceId) && !signal.hasSession(it.userId, it.deviceId)
            }
            // Bundles are fetched 50 devices per request, so 120 missing devices take three
            // requests (50, 50, 20).
            for (chunk in missing.chunked(50)) {
                val bundles = Api.e2eBundles(chunk.map { it.userId to it.deviceId })
                for (bundle in bundles) {
                    val userId = bundle.getInt("userId")
                    val deviceId = bundle.getInt("deviceId")
                    // An identity key that isn't 33 bytes can't be used for a session.
                    if (unb64(bundle.getString("identityKey")).size != 33) {
                        lc1.add(userId to deviceId)
                        continue
                    }
                    try {
                        signal.establish(userId, deviceId, bundle)
                    } catch (e: EnvelopeException) {
                        // Without lenient, the first failure aborts the whole call.
                        if (lenient) lc1.add(userId to deviceId) else throw e
                    }
                }
            }
            val out = devs.map {
                // Sessions are checked again, because a device whose bundle wasn't returned still
                // has none and gets the placeholder.
                if (!lc1.contains(it.userId to it.deviceId) && signal.hasSession(it.userId, it.deviceId)) {
                    Triple(it.userId, it.deviceId, signal.encrypt(it.userId, it.deviceId, plain))
                } else {
                    Triple(it.userId, it.deviceId, placeholder())
                }
            }
            signal.commit()
            out
        } catch (e: Throwable) {
            // Any Throwable, cancellation included, rolls the store back, so a failed call leaves
            // no half-built sessions; entries added to lc1 stay.
            signal.rollback()
            throw e
        }
    }
}
