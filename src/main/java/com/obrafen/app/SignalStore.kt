/*
 * Holds all Signal protocol key and session state for one device in memory and mirrors it to the
 * vault as versioned records. There is one record for own identity and signed prekeys, one for
 * one-time prekeys, one for peer identity pins and one per contact device session. load or create
 * fills the state first. After that, libsignal's SessionBuilder and SessionCipher read and write
 * it through the SignalProtocolStore overrides, which change only memory and flags and never call
 * the vault. commit writes every dirty record in one putMany batch and adopts the returned
 * versions, while rollback discards dirty parts and re-reads them.
 */
package com.obrafen.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.whispersystems.libsignal.DuplicateMessageException
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.InvalidKeyException
import org.whispersystems.libsignal.InvalidKeyIdException
import org.whispersystems.libsignal.InvalidMessageException
import org.whispersystems.libsignal.InvalidVersionException
import org.whispersystems.libsignal.LegacyMessageException
import org.whispersystems.libsignal.NoSessionException
import org.whispersystems.libsignal.SessionBuilder
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress
import org.whispersystems.libsignal.UntrustedIdentityException
import org.whispersystems.libsignal.ecc.Curve
import org.whispersystems.libsignal.ecc.ECPublicKey
import org.whispersystems.libsignal.protocol.CiphertextMessage
import org.whispersystems.libsignal.protocol.PreKeySignalMessage
import org.whispersystems.libsignal.protocol.SignalMessage
import org.whispersystems.libsignal.state.IdentityKeyStore
import org.whispersystems.libsignal.state.PreKeyBundle
import org.whispersystems.libsignal.state.PreKeyRecord
import org.whispersystems.libsignal.state.SessionRecord
import org.whispersystems.libsignal.state.SignalProtocolStore
import org.whispersystems.libsignal.state.SignedPreKeyRecord
import org.whispersystems.libsignal.util.KeyHelper

/** Signal protocol store backed by the vault: own identity and signed prekeys,
 *  one-time prekeys, pinned peer identities and one session record per
 *  contact device. Own state is stored in format "v":2. */
class SignalStore(
    private val vault: VaultClient,
    private val now: () -> Long = { System.currentTimeMillis() },
) : SignalProtocolStore {

    // Own device state kept under the vault name "device": deviceId is 0 from create until
    // setDeviceId, spkId names the current signed prekey inside spks, spkAt is that key's creation
    // time from now(), and nextPre is the first id for the next batch of one-time prekeys.
    class Own(
        var deviceId: Int,
        val reg: Int,
        val identity: IdentityKeyPair,
        var spkId: Int,
        var spkAt: Long,
        var nextPre: Int,
        val spks: MutableMap<Int, SignedPreKeyRecord>
    )

    // Set only by parseOwn or create, so any member that reads own throws
    // UninitializedPropertyAccessException until load succeeds or create runs.
    lateinit var own: Own
        private set

    // Each vault record has a version and a dirty flag: the version is the one last read or
    // committed and goes out with the next put, and dirty means memory differs from the vault.
    private var ownVersion = 0; private var ownDirty = false
    private val preKeys = HashMap<Int, PreKeyRecord>()
    private var preVersion = 0; private var preDirty = false
    // Cached session for one contact device: bytes is null when no session is held (never stored,
    // deleted, or cleared by acceptChange), and version is 0 when the vault had no record.
    private class Sess(var bytes: ByteArray?, var version: Int, var dirty: Boolean)
    // Keyed by "userId:deviceId"; a present entry, even with null bytes, stops load(userId,
    // deviceId) from fetching the vault again.
    private val sessions = HashMap<String, Sess>()
    // Pinned identity key bytes per "userId:deviceId", persisted together as the "peers" record.
    private val pins = HashMap<String, ByteArray>()
    private var pinsVersion = 0; private var pinsDirty = false
    // Addresses whose changed identity the user accepted; isTrustedIdentity lets any key through
    // for them until saveIdentity pins a new one. This set is never persisted.
    val accepted = HashSet<String>()

    private fun key(a: SignalProtocolAddress) = a.name // "userId:deviceId"

    // ----------------------------------------------------- persistence

    suspend fun load(): Boolean {
        // Returns false with nothing loaded when the vault has no device record.
        val rec = vault.get('k', "device") ?: return false
        val j = JSONObject(String(rec.data))
        if (j.optInt("v") != 2) return false // unknown or older format
        parseOwn(j); ownVersion = rec.version; ownDirty = false
        // Prekeys and pins are read only after own parses, so an unknown format leaves them
        // untouched.
        loadPreKeys(); loadPins()
        return true
    }

    private fun parseOwn(j: JSONObject) {
        val spks = HashMap<Int, SignedPreKeyRecord>()
        val s = j.getJSONObject("sp")
        // Signed prekeys are stored as an object keyed by their id as a string, so each key is
        // turned back into an Int here.
        for (k in s.keys()) spks[k.toInt()] = SignedPreKeyRecord(unb64(s.getString(k)))
        own = Own(
            deviceId = j.getInt("d"),
            reg = j.getInt("r"),
            identity = IdentityKeyPair(unb64(j.getString("i"))),
            spkId = j.getInt("si"),
            spkAt = j.getLong("sa"),
            nextPre = j.getInt("np"),
            spks = spks
        )
    }

    private fun ownBytes(): ByteArray = JSONObject().apply {
        put("v", 2); put("d", own.deviceId); put("r", own.reg)
        put("i", b64(own.identity.serialize()))
        put("si", own.spkId); put("sa", own.spkAt); put("np", own.nextPre)
        // Must mirror parseOwn key for key; a field written here but not read there would be lost
        // on the next load.
        put("sp", JSONObject().apply { own.spks.forEach { (id, rec) -> put(id.toString(), b64(rec.serialize())) } })
    }.toString().toByteArray()

    private suspend fun loadPreKeys() {
        // Clearing first means a missing record leaves no stale prekeys, and the version then
        // resets to 0.
        preKeys.clear()
        val rec = vault.get('k', "prekeys")
        if (rec != null) {
            val j = JSONObject(String(rec.data))
            for (k in j.keys()) preKeys[k.toInt()] = PreKeyRecord(unb64(j.getString(k)))
            preVersion = rec.version
        } else preVersion = 0
        preDirty = false
    }

    private fun preBytes(): ByteArray = JSONObject().apply {
        preKeys.forEach { (id, rec) -> put(id.toString(), b64(rec.serialize())) }
    }.toString().toByteArray()

    private suspend fun loadPins() {
        pins.clear()
        val rec = vault.get('k', "peers")
        if (rec != null) {
            val j = JSONObject(String(rec.data))
            for (k in j.keys()) pins[k] = unb64(j.getString(k))
            pinsVersion = rec.version
        } else pinsVersion = 0
        pinsDirty = false
    }

    private fun pinsBytes(): ByteArray =
        JSONObject().apply { pins.forEach { (k, v) -> put(k, b64(v)) } }.toString().toByteArray()

    // ----------------------------------------------------- key bootstrap

    /** Fresh identity + 1 signed prekey + 100 one-time prekeys. */
    fun create(baseVersion: Int = 0, preBase: Int = 0, pinsBase: Int = 0): JSONObject {
        val ident = KeyHelper.generateIdentityKeyPair()
        val reg = KeyHelper.generateRegistrationId(false)
        val spk = KeyHelper.generateSignedPreKey(ident, 1)
        // Signed prekey id 1 is current, and nextPre is fixed at 101 while the initial batch below
        // starts at id 1.
        own = Own(0, reg, ident, 1, now(), 101, mutableMapOf(1 to spk))
        // The base versions are what the next commit sends with each put, so a caller can recreate
        // keys over records that already exist in the vault.
        ownVersion = baseVersion; ownDirty = true
        preKeys.clear(); preVersion = preBase
        for (p in KeyHelper.generatePreKeys(1, PREKEY_INITIAL)) preKeys[p.id] = p
        preDirty = true
        // Pins are written only when a base version is given, which replaces an existing peers
        // record with an empty one; with pinsBase 0 nothing is put.
        pins.clear(); pinsVersion = pinsBase; pinsDirty = pinsBase > 0
        return registerBody("Demo app")
    }

    fun setDeviceId(id: Int) { own.deviceId = id; ownDirty = true }

    private fun encP(k: ECPublicKey) = b64(k.serialize())

    fun registerBody(deviceName: String): JSONObject {
        // getValue throws NoSuchElementException if spkId is not a key of spks.
        val signed = own.spks.getValue(own.spkId)
        val otks = JSONArray()
        // One-time prekeys are listed in ascending id order.
        preKeys.values.sortedBy { it.id }.forEach {
            otks.put(JSONObject().put("keyId", it.id).put("publicKey", encP(it.keyPair.publicKey)))
        }
        return JSONObject()
            .put("registrationId", own.reg)
            .put("identityKey", b64(own.identity.publicKey.serialize()))
            .put("signedPreKey", JSONObject()
                .put("keyId", signed.id)
                .put("publicKey", encP(signed.keyPair.publicKey))
                .put("signature", b64(signed.signature)))
            .put("oneTimePreKeys", otks)
            .put("deviceName", deviceName)
            .put("client", "app")
    }

    // ----------------------------------------------------- maintenance

    fun refreshPreKeys(serverCount: Int): JSONObject? {
        var patch: JSONObject? = null
        // The patch is built lazily, so null is returned when neither refill nor rotation is due;
        // whenever a patch exists it has a oneTimePreKeys array, possibly empty.
        fun p(): JSONObject = patch ?: JSONObject().put("oneTimePreKeys", JSONArray()).also { patch = it }
        if (serverCount < PREKEY_REFILL_BELOW) {
            // Tops up to the target from nextPre: with nextPre 101 and need 60, ids 101 to 160 are
            // generated and nextPre becomes 161.
            val need = PREKEY_TARGET - serverCount
            val fresh = KeyHelper.generatePreKeys(own.nextPre, need)
            own.nextPre += need; ownDirty = true
            val arr = p().getJSONArray("oneTimePreKeys")
            for (f in fresh) {
                preKeys[f.id] = f
                arr.put(JSONObject().put("keyId", f.id).put("publicKey", encP(f.keyPair.publicKey)))
            }
            preDirty = true
        }
        // Rotation is due once the current signed prekey is older than SPK_ROTATE_MS by the
        // injected clock.
        if (now() - own.spkAt > SPK_ROTATE_MS) {
            val nid = own.spkId + 1
            val nr = KeyHelper.generateSignedPreKey(own.identity, nid)
            // keep at most the previous one
            own.spks.keys.filter { it < own.spkId }.forEach { own.spks.remove(it) }
            own.spks[nid] = nr; own.spkId = nid; own.spkAt = now(); ownDirty = true
            p().put("signedPreKey", JSONObject()
                .put("keyId", nid)
                .put("publicKey", encP(nr.keyPair.publicKey))
                .put("signature", b64(nr.signature)))
        }
        return patch
    }

    /** Persist dirty state in one batch, then adopt the returned versions. */
    suspend fun commit() {
        // Only dirty records go into the batch, each with the version it was last read or
        // committed at.
        val puts = ArrayList<VaultClient.Put>()
        if (ownDirty) puts.add(VaultClient.Put('k', "device", ownBytes(), ownVersion))
        if (preDirty) puts.add(VaultClient.Put('k', "prekeys", preBytes(), preVersion))
        if (pinsDirty) puts.add(VaultClient.Put('k', "peers", pinsBytes(), pinsVersion))
        // Only sessions that hold bytes are put; a deleted or cleared one is not written.
        val dirtySessions = sessions.filterValues { it.dirty && it.bytes != null }
        for ((k, s) in dirtySessions) puts.add(VaultClient.Put('k', "s:$k", s.bytes!!, s.version))
        // With nothing dirty, no vault call is made.
        if (puts.isEmpty()) return
        // A 409 from the vault becomes StateConflictException; no version or dirty flag changes
        // then, so rollback or a retry still sees every part as dirty.
        val results = try { vault.putMany(puts) }
            catch (e: ApiException) { if (e.status == 409) throw StateConflictException() else throw e }
        // A part is marked clean only if its name came back in the results map, and the new
        // version is kept for the next put.
        results["device"]?.let { ownVersion = it; ownDirty = false }
        results["prekeys"]?.let { preVersion = it; preDirty = false }
        results["peers"]?.let { pinsVersion = it; pinsDirty = false }
        for ((k, s) in dirtySessions) results["s:$k"]?.let { s.version = it; s.dirty = false }
    }

    /** Drop all uncommitted in-memory changes; dirty sessions are re-read on next load. */
    suspend fun rollback() {
        // Dropping dirty session entries makes the next load(userId, deviceId) fetch them from the
        // vault again.
        sessions.entries.removeAll { it.value.dirty }
        // If the device record is gone from the vault, own keeps its in-memory value but is still
        // marked clean.
        if (ownDirty) { vault.get('k', "device")?.let { parseOwn(JSONObject(String(it.data))); ownVersion = it.version }; ownDirty = false }
        if (preDirty) loadPreKeys()
        if (pinsDirty) loadPins()
    }

    // ----------------------------------------------------- SignalProtocolStore

    override fun getIdentityKeyPair(): IdentityKeyPair = own.identity
    override fun getLocalRegistrationId(): Int = own.reg

    override fun saveIdentity(address: SignalProtocolAddress, identityKey: IdentityKey): Boolean {
        val k = key(address)
        val stored = pins[k]
        // Returns true only when an existing pin is replaced by a different key; a first pin
        // returns false, as does saving the same key again.
        val changed = stored != null && !stored.contentEquals(identityKey.serialize())
        if (stored != null && !changed) return false
        // The new pin ends an accepted change, so a later different key is checked again.
        pins[k] = identityKey.serialize(); pinsDirty = true; accepted.remove(k)
        return changed
    }

    override fun isTrustedIdentity(address: SignalProtocolAddress, identityKey: IdentityKey, direction: IdentityKeyStore.Direction): Boolean {
        val k = key(address)
        if (k in accepted) return true // user accepted a changed identity
        val stored = pins[k] ?: return true // TOFU: first pin happens in saveIdentity
        // Otherwise trust needs the exact serialized bytes of the pin, whatever the direction.
        return stored.contentEquals(identityKey.serialize())
    }

    // Returns null for an unpinned address; offset 0 reads the key from the start of the pinned
    // bytes.
    override fun getIdentity(address: SignalProtocolAddress): IdentityKey? =
        pins[key(address)]?.let { IdentityKey(it, 0) }

    // An unknown id throws InvalidKeyIdException, which decrypt reports as a first message using a
    // key that is gone.
    override fun loadPreKey(preKeyId: Int): PreKeyRecord =
        preKeys[preKeyId] ?: throw InvalidKeyIdException("No such prekey: $preKeyId")
    override fun storePreKey(preKeyId: Int, record: PreKeyRecord) { preKeys[preKeyId] = record; preDirty = true }
    override fun containsPreKey(preKeyId: Int): Boolean = preKeyId in preKeys
    // Removing an absent id leaves the prekeys record clean.
    override fun removePreKey(preKeyId: Int) { if (preKeys.remove(preKeyId) != null) preDirty = true }

    // With no cached bytes, a new empty SessionRecord is returned.
    override fun loadSession(address: SignalProtocolAddress): SessionRecord =
        sessions[key(address)]?.bytes?.let { SessionRecord(it) } ?: SessionRecord()

    // Looks only at cached entries, including those with null bytes, and takes the number after
    // the last colon, e.g. "7:2" gives 2; a key not ending in a number is skipped.
    override fun getSubDeviceSessions(name: String): List<Int> =
        sessions.keys.filter { it.startsWith("$name:") || it == name }
            .mapNotNull { it.substringAfterLast(':').toIntOrNull() }

    override fun storeSession(address: SignalProtocolAddress, record: SessionRecord) {
        val k = key(address)
        // Creates an entry at version 0 if none was loaded, and marks it dirty so commit writes
        // it.
        val s = sessions.getOrPut(k) { Sess(null, 0, false) }
        s.bytes = record.serialize(); s.dirty = true
    }

    override fun containsSession(address: SignalProtocolAddress): Boolean =
        sessions[key(address)]?.bytes != null

    // The cached entry stays with no bytes, as acceptChange leaves it, so load does not fetch the
    // vault copy back.
    override fun deleteSession(address: SignalProtocolAddress) { sessions[key(address)]?.bytes = null }
    // Matches cached entries for the name the same way getSubDeviceSessions does.
    override fun deleteAllSessions(name: String) { sessions.filterKeys { it.startsWith("$name:") || it == name }.values.forEach { it.bytes = null } }

    override fun loadSignedPreKey(signedPreKeyId: Int): SignedPreKeyRecord =
        own.spks[signedPreKeyId] ?: throw InvalidKeyIdException("No such signed prekey: $signedPreKeyId")
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> = own.spks.values.toList()
    override fun storeSignedPreKey(signedPreKeyId: Int, record: SignedPreKeyRecord) { own.spks[signedPreKeyId] = record; ownDirty = true }
    override fun containsSignedPreKey(signedPreKeyId: Int): Boolean = signedPreKeyId in own.spks
    // Marks own dirty even when the id was absent.
    override fun removeSignedPreKey(signedPreKeyId: Int) { own.spks.remove(signedPreKeyId); ownDirty = true }

    // ----------------------------------------------------- call-site API

    /** Fetch + cache the contact's session record on first touch. */
    suspend fun load(userId: Int, deviceId: Int) {
        val k = "$userId:$deviceId"
        // Only the first call per contact device reaches the vault; later calls use the cache,
        // including an empty entry for a device with no stored session.
        if (sessions[k] != null) return
        val rec = vault.get('k', "s:$k")
        // A missing record is cached with null bytes and version 0.
        sessions[k] = Sess(rec?.data, rec?.version ?: 0, false)
    }

    suspend fun hasSession(userId: Int, deviceId: Int): Boolean {
        load(userId, deviceId)
        return containsSession(signalAddress(userId, deviceId))
    }

    fun pinnedIdentity(userId: Int, deviceId: Int): ByteArray? = pins["$userId:$deviceId"]

    fun acceptChange(userId: Int, deviceId: Int) {
        val k = "$userId:$deviceId"
        // Being in accepted lets the next establish pass the trust check for the new key;
        // saveIdentity then pins that key and removes the address from accepted.
        accepted.add(k)
        pins.remove(k); pinsDirty = true
        // Cached bytes are cleared without marking the entry dirty, so commit leaves the vault
        // copy alone, and load does not fetch it back while the entry stays.
        sessions[k]?.let { it.bytes = null; it.dirty = false }
    }

    suspend fun establish(userId: Int, deviceId: Int, b: JSONObject) {
        load(userId, deviceId)
        // Bad key encodings become EnvelopeException; a missing field raises JSONException from
        // org.json instead.
        val bundle = try {
            val signed = b.getJSONObject("signedPreKey")
            // preKey is optional: without it the bundle carries id -1 and a null key.
            val pre = b.optJSONObject("preKey")
            PreKeyBundle(
                b.getInt("registrationId"),
                deviceId,
                if (pre != null) pre.getInt("keyId") else -1,
                if (pre != null) Curve.decodePoint(unb64(pre.getString("publicKey")), 0) else null,
                signed.getInt("keyId"),
                Curve.decodePoint(unb64(signed.getString("publicKey")), 0),
                unb64(signed.getString("signature")),
                IdentityKey(unb64(b.getString("identityKey")), 0)
            )
        } catch (e: InvalidKeyException) { throw EnvelopeException("Invalid keys from the server") }
        try {
            // process calls isTrustedIdentity and saveIdentity on this store and stores the new
            // session, all of which stays in memory until commit.
            SessionBuilder(this, signalAddress(userId, deviceId)).process(bundle)
        } catch (e: UntrustedIdentityException) {
            throw IdentityChangedException(userId, deviceId)
        } catch (e: InvalidKeyException) {
            throw EnvelopeException("Their keys are not valid")
        }
    }

    suspend fun encrypt(userId: Int, deviceId: Int, plain: ByteArray): String {
        load(userId, deviceId)
        val msg = try {
            SessionCipher(this, signalAddress(userId, deviceId)).encrypt(plain)
        } catch (e: UntrustedIdentityException) {
            throw IdentityChangedException(userId, deviceId)
        }
        return JSONObject()
            .put("t", if (msg.type == CiphertextMessage.PREKEY_TYPE) 3 else 1)
            .put("b", b64(msg.serialize()))
            .toString()
    }

    suspend fun decrypt(userId: Int, deviceId: Int, envelope: String): ByteArray {
        load(userId, deviceId)
        val j = try { JSONObject(envelope) }
            catch (e: JSONException) { throw EnvelopeException("In an unknown format") }
        // A missing "b" field or bad base64 both surface as the same EnvelopeException.
        val bytes = try { unb64(j.getString("b")) }
            catch (e: Exception) { throw EnvelopeException("In an unknown format") }
        val cipher = SessionCipher(this, signalAddress(userId, deviceId))
        try {
            // Any t other than 3, including a missing one read as 0, is parsed as a normal
            // SignalMessage.
            return if (j.optInt("t") == 3) cipher.decrypt(PreKeySignalMessage(bytes))
                   else cipher.decrypt(SignalMessage(bytes))
        } catch (e: UntrustedIdentityException) {
            throw IdentityChangedException(userId, deviceId)
        } catch (e: DuplicateMessageException) {
            throw AlreadyProcessedException() // message was already decrypted
        } catch (e: NoSessionException) {
            throw EnvelopeException("No session with this device yet")
        } catch (e: InvalidMessageException) {
            throw EnvelopeException("Could not be decrypted")
        } catch (e: LegacyMessageException) {
            throw EnvelopeException("From an old version")
        } catch (e: InvalidKeyIdException) {
            throw EnvelopeException("Their first message used a key that is gone")
        } catch (e: InvalidKeyException) {
            throw EnvelopeException("Their keys are not valid")
        } catch (e: InvalidVersionException) {
            throw EnvelopeException("In an unknown format")
        }
    }

    fun fingerprintInput(): List<Triple<Int, Int, ByteArray>> =
        pins.mapNotNull { (k, v) ->
            val p = k.split(":")
            // Only pin keys with exactly one colon are returned, as triples of userId, deviceId
            // and identity bytes.
            if (p.size == 2) Triple(p[0].toInt(), p[1].toInt(), v) else null
        }
}
