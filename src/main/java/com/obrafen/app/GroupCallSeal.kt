/*
 * Encrypts and decrypts byte payloads with AES-256-GCM under random 32-byte keys. Each blob is
 * bound to a group, call, sender and recipient through associated data. open must get the same
 * identifiers that seal used, or it returns null.
 */
package com.obrafen.app

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM sealing bound to group, call, sender and recipient through the AAD.
 * A sealed blob is Base64 of the 12-byte IV followed by the ciphertext.
 */
object GroupCallSeal {
    private val rnd = SecureRandom()
    fun newKey(): ByteArray = ByteArray(32).also { rnd.nextBytes(it) }

    private fun aad(groupId: Int, callId: String, from: String, to: String): ByteArray =
        "obrafen-gcall-v1|$groupId|$callId|$from|$to".toByteArray(Charsets.UTF_8)

    fun seal(
        key: ByteArray, groupId: Int, callId: String, from: String, to: String, plain: ByteArray,
    ): String {
        val iv = ByteArray(12).also { rnd.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        // The AAD is authenticated but not encrypted. Changing any of the four identifiers makes
        // doFinal in open fail.
        c.updateAAD(aad(groupId, callId, from, to))
        val ct = c.doFinal(plain)
        return Base64.encodeToString(iv + ct, Base64.NO_WRAP)
    }

    fun open(
        key: ByteArray, groupId: Int, callId: String, from: String, to: String, blob: String,
    ): ByteArray? = try {
        val raw = Base64.decode(blob, Base64.DEFAULT)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes are the IV that seal prepended, and the 128-bit tag sits at the end
        // of the ciphertext.
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, raw.copyOfRange(0, 12)))
        c.updateAAD(aad(groupId, callId, from, to))
        c.doFinal(raw, 12, raw.size - 12)
    } catch (e: Exception) {
        // Bad Base64, a blob shorter than 12 bytes, a wrong key or a failed tag check all end here
        // as null.
        null
    }
}
