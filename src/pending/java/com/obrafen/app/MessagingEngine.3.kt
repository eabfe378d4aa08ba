package com.obrafen.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.whispersystems.libsignal.IdentityKey

/**
 * The core messaging engine (1:1 Signal Protocol). Coordinates all crypto through one lock.
 */
class MessagingEngine(
    private val myUserId: Int,
    private val store: ChatStore,
    private val signal: SignalStore,
) {

    // ---- Crypto (shared state, guarded by one lock) -----------------------------
    private val cryptoLock = Mutex()

    private val directory = HashMap<Int, List<DirDevice>>() // peer -> peer devices (without this device)

    /** (userId, deviceId) pairs that don't count as being on the app. */
    private val excludedDevices = HashSet<Pair<Int, Int>>()

    /** Tops up the one-time prekeys on the server; a 409 from the server is ignored. */
    suspend fun maintainKeys() {
        cryptoLock.withLock {
            try {
                val keyStore = signal
                // A null result means no top-up is needed, so nothing is uploaded or committed.
                val upload = keyStore.refreshPreKeys(Api.e2ePrekeyCount()) ?: return
                Api.e2eUploadPrekeys(upload)
                signal.commit()
            } catch (e: ApiException) {
                // Undo the locally changed prekeys so the store matches what the server holds;
                // only after that is a non-409 error rethrown.
                signal.rollback()
                if (e.status != 409) throw e
            }
        }
    }

    @Throws(JSONException::class)
    private suspend fun devices(userId: Int, refresh: Boolean): List<DirDevice> {
        if (!refresh) {
            // Without refresh a cached list is returned, even an empty one.
            directory[userId]?.let { return it }
        }
        // My own user's devices are fetched too, so the list cached under the peer also holds my
        // other devices; only this device is filtered out.
        val list = Api.e2eDevices(listOf(userId, myUserId))
            .filter { !(it.userId == myUserId && it.deviceId == deviceId) }
        directory[userId] = list
        return list
    }

    @Throws(JSONException::class)
    private suspend fun targets(userId: Int, refresh: Boolean): List<DirDevice> = devices(userId, refresh)

    /** True when the peer has at least one device and every one of them runs the app. */
    suspend fun allOnApp(userId: Int): Boolean {
        return try {
            val list = targets(userId, false)
            // An empty device list counts as not on the app.
            list.isNotEmpty() && list.all {
                it.client == "app" && !excludedDevices.contains(it.userId to it.deviceId)
            }
        } catch (e: Exception) {
            false
        }
    }

    fun acceptChange(userId: Int, deviceId: Int) {
        signal.acceptChange(userId, deviceId)
    }

    /** The pinned identity key of a device, else the one from its bundle (which is then saved). */
    suspend fun identityOf(userId: Int, deviceId: Int): ByteArray? = cryptoLock.withLock {
        // A pinned key wins and no bundle is fetched.
        signal.pinnedIdentity(userId, deviceId)?.let { return@withLock it }
        try {
            val bundle = Api.e2eBundles(listOf(userId to deviceId)).firstOrNull()
                ?: return@withLock null
            val key = unb64(bundle.getString("identityKey"))
            // Only a 33-byte key is accepted; any other length returns null and nothing is saved.
            if (key.size != 33) return@withLock null
            signal.saveIdentity(signalAddress(userId, deviceId), IdentityKey(key, 0))
            signal.commit()
            key
        } catch (e: Exception) {
            null
        }
    }
}
