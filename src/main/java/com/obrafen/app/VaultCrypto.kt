package com.obrafen.app

import java.nio.CharBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Obrafen Vault zero-knowledge crypto. Every key is derived on-device from the vault
 * passphrase, and the user's data is sealed with these keys before it leaves. The
 * primitives (Argon2id salt + iterations + memory, HKDF info strings, AES-GCM envelope)
 * must stay fixed so stored records remain readable.
 *
 * NOTE: [derive] uses Argon2id (3 iterations, 64 MiB). Record encrypt/decrypt are fast.
 */
object VaultCrypto {

    const val ROOT_AAD = "obrafen-root-v1"
    const val ROOT_AAD_V2 = "obrafen-root-v2"

    // Randomness for nonces and fresh record keys.
    private val rnd = SecureRandom()

    // ---- passphrase-independent primitives (unit-testable without Argon2) -----------

    /** SHA-256 of a string's UTF-8 bytes. */
    fun sha256(s: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))

    /** SHA-256 of raw bytes. */
    fun sha256Bytes(b: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(b)

    /**
     * Two lowercase hex chars per byte, with negative bytes shown unsigned: 0xFF gives "ff", and
     * 32 bytes give 64 chars.
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /** Argon2id salt = SHA-256("obrafen-vault-v1:" + lowercase(trimmed username)). */
    fun saltFor(username: String): ByteArray =
        sha256("obrafen-vault-v1:" + username.trim().lowercase())

    /** Argon2id salt for the app password. Domain-separated from the vault passphrase's
     *  salt (different prefix), so the password-derived keys and the vault-derived keys
     *  are independent. */
    fun passwordSaltFor(username: String): ByteArray =
        sha256("obrafen-vault-app-pw-v2:" + username.trim().lowercase())

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").also { it.init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(data)

    /** HKDF-SHA256: prk = HMAC(salt=zeros32, ikm); out = HMAC(prk, info || 0x01). */
    fun hkdf(master: ByteArray, info: String): ByteArray {
        // A salt of 32 zero bytes is the HKDF default when no salt is given.
        val prk = hmac(ByteArray(32), master)
        // Only one expand block is computed, so the output is always 32 bytes, which suits an
        // AES-256 or HMAC key.
        return hmac(prk, info.toByteArray(Charsets.UTF_8) + byteArrayOf(1))
    }

    // ---- key derivation (Argon2id — the only user-perceptible wait) -----------------

    // Argon2id cost: 3 passes over 64 MiB (65536 KiB).
    const val MEMORY_KIB = 64 * 1024
    /**
     * Changing this or MEMORY_KIB changes every derived key, and existing records can no longer be
     * opened.
     */
    const val ITERATIONS = 3

    private fun utf8(chars: CharArray): ByteArray {
        // Encoding from a CharBuffer avoids an immutable String copy of the secret.
        val buf = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(chars))
        val out = ByteArray(buf.remaining()); buf.get(out)
        // The encoder's backing array can be larger than remaining(), so the whole array is
        // zeroed.
        buf.array().fill(0)
        return out
    }

    /** Derive the four vault keys from the passphrase, wiping the passphrase. [kdf] supplies
     *  the Argon2id core. Wipe the result via [VaultKeys.wipe]. */
    fun derive(kdf: Kdf, username: String, passphrase: CharArray): VaultKeys {
        // The caller's passphrase array is zeroed as soon as it is encoded.
        val pw = utf8(passphrase); passphrase.fill('\u0000')
        val master = kdf.argon2id(pw, saltFor(username), ITERATIONS, MEMORY_KIB)
        pw.fill(0)
        // master is zeroed even if building the keys throws; the HKDF outputs are separate arrays.
        try {
            return VaultKeys(
                id = hex(hkdf(master, "vault-id")),
                rootKey = hkdf(master, "vault-root-key"),
                recordKey = hkdf(master, "vault-record-key"),
                nameKey = hkdf(master, "vault-name-key"),
            )
        } finally { master.fill(0) }
    }

    /** Sign-in keys from the app password. Same Argon2id cost as [derive]. */
    fun deriveFromPassword(kdf: Kdf, username: String, password: CharArray): RootKeys {
        val pw = utf8(password)
        val master = kdf.argon2id(pw, passwordSaltFor(username), ITERATIONS, MEMORY_KIB)
        pw.fill(0)
        try {
            // These are the same info strings as derive, but the different salt gives different
            // keys.
            return RootKeys(
                id = hex(hkdf(master, "vault-id")),
                rootKey = hkdf(master, "vault-root-key"),
            )
        } finally { master.fill(0) }
    }

    /** Two fresh random 32-byte keys. */
    fun newRecordKeys(): Pair<ByteArray, ByteArray> {
        val key = ByteArray(32).also { rnd.nextBytes(it) }
        val salt = ByteArray(32).also { rnd.nextBytes(it) }
        return key to salt
    }

    // ---- record AEAD (AES-256-GCM, AAD = record name) -------------------------------

    /** AES-GCM AEAD seal. Format: [0x01][12-byte nonce][ciphertext||tag]. */
    fun seal(key: ByteArray, aad: String, plain: ByteArray): ByteArray {
        // Each seal draws a fresh random 12-byte nonce, and a nonce must never repeat under the
        // same key.
        val nonce = ByteArray(12).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal appends a 16-byte tag, so a 100-byte plaintext seals to 1 + 12 + 100 + 16 = 129
        // bytes.
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        return byteArrayOf(1) + nonce + c.doFinal(plain)
    }

    /** AES-GCM AEAD decrypt. Throws [AEADBadTagException] on a wrong key / tampered blob / name mismatch. */
    fun open(key: ByteArray, aad: String, blob: ByteArray): ByteArray {
        // [v][12-byte nonce][ciphertext||tag]; GCM nonce is always 12 bytes.
        if (blob.size < 1 + 12 + 16 || blob[0] != 1.toByte()) {
            // A bad format is reported like a failed tag, so callers handle both the same way.
            throw AEADBadTagException("Unknown vault format")
        }
        val nonce = blob.copyOfRange(1, 13)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(aad.toByteArray(Charsets.UTF_8))
        // GCM checks the tag before returning any plaintext, and a mismatch throws
        // AEADBadTagException.
        return c.doFinal(blob, 13, blob.size - 13)
    }

    // ---- record naming --------------------------------------------------------------

    /** Blind record name: `<class>` + 40 hex chars of HMAC-SHA256(nameKey, logical). */
    fun recordName(keys: VaultKeys, cls: Char, logical: String): String =
        cls + hex(hmac(keys.nameKey, logical.toByteArray(Charsets.UTF_8))).take(40)
}
