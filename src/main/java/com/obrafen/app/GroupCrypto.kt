/*
 * Encrypts group messages with per-sender hash chains, signs them with ECDSA P-256, and packs each
 * sender key for distribution to other members. newChain creates the sender's state, distribution
 * serializes it, and parseDistribution turns it into a receiver's SenderState. Each encrypt call
 * derives one message key through step and returns the advanced chain. decrypt verifies the
 * signature first, then walks the receiver's chain forward to the message's iteration. Neither
 * encrypt nor decrypt changes its input state, so callers must store the returned chain or state
 * before the next call.
 */
package com.obrafen.app

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * E2E-kryptering för gruppernas avsändarnycklar: HMAC-SHA256-kedja, HKDF, AES-GCM och
 * ECDSA P-256-signaturer.
 *
 * ```
 * envelope        = signerade_bytes || sig
 * signerade_bytes = 0x31 || key_id[4] || iter[4] || ciphertext
 * AAD             = "lcgk1" || group_id[4] || user_id[4] || device_id[4] || key_id[4] || iter[4]
 * sig             = SHA256withECDSA(signerade_bytes || group_id[4] || user_id[4] || device_id[4]), r||s, 64 byte
 * ```
 */
internal object GroupCrypto {
    /**
     * Upper bound both on how far ahead an incoming iteration may be and on how many skipped
     * message keys decrypt keeps.
     */
    private const val MAX_SKIP = 2000
    /**
     * Equal to the 0x31 marker byte that starts every distribution and envelope.
     */
    private const val VERSION = 49
    private val rnd = SecureRandom()

    /**
     * Big-endian encoding, so u32(0x01020304) gives 01 02 03 04.
     */
    private fun u32(n: Int): ByteArray = byteArrayOf(
        (n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte(),
    )

    /**
     * Masking each byte with 0xFF stops sign extension, so a byte 0x80 contributes 128 rather than
     * -128.
     */
    private fun readU32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    /**
     * Concatenates the arrays in argument order into a single new array of their combined length.
     */
    private fun cat(vararg p: ByteArray): ByteArray {
        val n = p.sumOf { it.size }
        val o = ByteArray(n)
        var i = 0
        for (x in p) {
            x.copyInto(o, i)
            i += x.size
        }
        return o
    }

    private fun hmac(key: ByteArray, data: ByteArray): ByteArray {
        val m = Mac.getInstance("HmacSHA256")
        m.init(SecretKeySpec(key, "HmacSHA256"))
        return m.doFinal(data)
    }

    /** Kedjesteg: info 01 = meddelandenyckel, info 02 = nästa kedjesteg. */
    private class Step(val key: ByteArray, val nonce: ByteArray, val next: ByteArray)

    /**
     * Computed once and used only by publicKey, which needs the P-256 parameters to rebuild a
     * point from raw x and y.
     */
    private val curve by lazy {
        val p = AlgorithmParameters.getInstance("EC")
        p.init(ECGenParameterSpec("secp256r1"))
        p.getParameterSpec(ECParameterSpec::class.java)
    }

    /**
     * Deterministic. The message key material is HMAC(chain, 01) and the next chain key is
     * HMAC(chain, 02). The material is then expanded with HKDF, using a zero salt and a fixed info
     * string, into two 32-byte blocks. Bytes 0–31 become the AES key and bytes 32–43 the GCM
     * nonce. The same chain key always yields the same key and nonce.
     */
    private fun step(chainKey: ByteArray): Step {
        val msg = hmac(chainKey, byteArrayOf(1))
        val next = hmac(chainKey, byteArrayOf(2))
        val prk = hmac(ByteArray(32), msg) // HKDF-extrahera; tom salt = 32 nollbyte
        val info = "obrafen-group-v1".toByteArray()
        val t1 = hmac(prk, cat(info, byteArrayOf(1)))
        val t2 = hmac(prk, cat(t1, info, byteArrayOf(2)))
        val b = cat(t1, t2) // 64 byte utdata
        return Step(b.copyOfRange(0, 32), b.copyOfRange(32, 32 + 12), next)
    }

    /** AAD binder chiffertexten till grupp, avsändare, nyckel och iteration. */
    private fun aad(groupId: Int, userId: Int, deviceId: Int, keyId: Int, iteration: Int): ByteArray =
        cat("lcgk1".toByteArray(), u32(groupId), u32(userId), u32(deviceId), u32(keyId), u32(iteration))

    /** Signeringens kontext binder varje signatur till (grupp, användare, enhet). */
    private fun sigContext(groupId: Int, userId: Int, deviceId: Int): ByteArray =
        cat(u32(groupId), u32(userId), u32(deviceId))

    /** BigInteger till fast bredd 32 byte (vänsterfylld med nollor, ev. teckenbyte bortkapad). */
    private fun fixed32(b: BigInteger): ByteArray {
        // BigInteger.toByteArray may add a leading sign byte, for 33 bytes in all, or return fewer
        // than 32 bytes. In both cases the last n bytes are copied right-aligned.
        val raw = b.toByteArray()
        val out = ByteArray(32)
        val n = minOf(raw.size, 32)
        raw.copyInto(out, 32 - n, raw.size - n, raw.size)
        return out
    }

    /** ASN.1 DER-signatur till r||s råformat (64 byte), omvänd [rawToDer]. */
    private fun derToRaw(der: ByteArray): ByteArray {
        // Index 0 is the SEQUENCE tag and index 1 its length. With long-form length, the extra
        // length bytes are also skipped before the first INTEGER.
        var p = 2
        if (der[1].toInt() and 0x80 != 0) p += der[1].toInt() and 0x7F // långform-längd
        require(der[p] == 2.toByte())
        val rl = der[p + 1].toInt() and 0xFF
        val r = BigInteger(1, der.copyOfRange(p + 2, p + 2 + rl))
        p += 2 + rl
        require(der[p] == 2.toByte())
        val sl = der[p + 1].toInt() and 0xFF
        val s = BigInteger(1, der.copyOfRange(p + 2, p + 2 + sl))
        return cat(fixed32(r), fixed32(s))
    }

    /** Heltal till ASN.1 DER-heltal (0-prefix om höga biten är satt, tar bort inledande nollor). */
    private fun intDer(b: ByteArray): ByteArray {
        // DER integers are minimal and signed: leading zeros are dropped, and a 00 is prepended
        // when the top bit is set (80 01 becomes 00 80 01). All-zero input becomes a single 00.
        var v = b.dropWhile { it == 0.toByte() }.toByteArray()
        if (v.isEmpty()) v = byteArrayOf(0)
        if (v[0].toInt() and 0x80 != 0) v = byteArrayOf(0) + v
        return byteArrayOf(2, v.size.toByte()) + v
    }

    /** r||s råformat till ASN.1 DER-signatur (SHA256withECDSA kräver DER vid verifiering). */
    private fun rawToDer(raw: ByteArray): ByteArray {
        // Each integer is at most 35 bytes with its header, so the sequence length fits the single
        // length byte written below.
        val inner = intDer(raw.copyOfRange(0, 32)) + intDer(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, inner.size.toByte()) + inner
    }

    /**
     * The public key is kept as a 65-byte raw point (04||x||y) to match the fixed size that
     * parseDistribution expects. The private key is kept as PKCS#8 bytes, which encrypt loads
     * again through KeyFactory.
     */
    fun newChain(): SenderChain {
        val g = KeyPairGenerator.getInstance("EC")
        g.initialize(ECGenParameterSpec("secp256r1"))
        val kp = g.generateKeyPair()
        // JCA ger DER-kodad SubjectPublicKeyInfo; här används den okomprimerade punkten 04||x||y.
        val pub = cat(ByteArray(1) { 4 }, fixed32(
            (kp.public as ECPublicKey).w.affineX,
        ), fixed32((kp.public as ECPublicKey).w.affineY))
        // The key id is random and the iteration starts at 0, so receivers start their chain from
        // this exact point.
        val keyId = rnd.nextInt()
        val chain = ByteArray(32).also { rnd.nextBytes(it) }
        return SenderChain(keyId, 0, chain, pub, kp.private.encoded)
    }

    /** Distribution: 0x31 || group_id[4] || key_id[4] || iter[4] || chainKey[32] || signingPub. */
    fun distribution(c: SenderChain, groupId: Int) = cat(
        byteArrayOf(VERSION.toByte()), u32(groupId), u32(c.keyId), u32(c.iteration), c.chainKey, c.signingPub,
    )

    /** Läser en distribution till (grupp, avsändarstatus). Kastar vid fel längd/märkning. */
    @Throws(GroupCryptoException::class)
    fun parseDistribution(b: ByteArray): Pair<Int, SenderState> {
        // Expected size is 1+4+4+4+32+65 = 110 bytes. The offsets below follow that layout: group
        // at 1, key id at 5, iteration at 9, chain key at 13–44, public key at 45–109.
        if (b.size != 1 + 4 + 4 + 4 + 32 + 65 || b[0] != VERSION.toByte())
            throw GroupCryptoException("Not a group key")
        val gid = readU32(b, 1)
        return gid to SenderState(
            keyId = readU32(b, 5),
            iteration = readU32(b, 9),
            chainKey = b.copyOfRange(13, 45),
            signingPub = b.copyOfRange(45, 110),
        )
    }

    /**
     * Krypterar och signerar ett meddelande: (envelope, ny kedja). Kedjan stegas ett steg
     * per meddelande.
     */
    fun encrypt(c: SenderChain, groupId: Int, userId: Int, deviceId: Int, plain: ByteArray): Pair<ByteArray, SenderChain> {
        // The AAD and header use the current iteration, while the returned chain carries
        // iteration+1 and the next chain key. Encrypting twice from the same chain reuses the same
        // key and nonce.
        val s = step(c.chainKey)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(s.key, "AES"),
            GCMParameterSpec(128, s.nonce),
        )
        cipher.updateAAD(aad(groupId, userId, deviceId, c.keyId, c.iteration))
        val body = cat(
            byteArrayOf(VERSION.toByte()), u32(c.keyId), u32(c.iteration), cipher.doFinal(plain),
        )
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(c.signingPriv)))
        // The signature covers header and ciphertext plus the group, user and device ids. It is
        // converted to raw r||s so the signature is always exactly 64 bytes.
        sig.update(body + sigContext(groupId, userId, deviceId))
        val envelope = body + derToRaw(sig.sign())
        return envelope to SenderChain(c.keyId, c.iteration + 1, s.next, c.signingPub, c.signingPriv)
    }

    private fun publicKey(raw: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(
            ECPoint(BigInteger(1, raw.copyOfRange(1, 33)), BigInteger(1, raw.copyOfRange(33, 65))), curve,
        ))

    /** Verifierar signaturen och returnerar (klartext, nytt kedjeläge). Högst 2000 överhoppade nycklar sparas. */
    @Throws(GroupCryptoException::class)
    fun decrypt(st: SenderState, groupId: Int, userId: Int, deviceId: Int, m: ByteArray): Pair<ByteArray, SenderState> {
        val sigLen = 64
        // Minimum size is 89 bytes: marker, key id, iteration, the 16-byte GCM tag, and the
        // 64-byte signature.
        if (m.size < 1 + 4 + 4 + 16 + sigLen || m[0] != VERSION.toByte())
            throw GroupCryptoException("Not a group message")
        val keyId = readU32(m, 1)
        val iteration = readU32(m, 5)
        if (keyId != st.keyId) throw GroupCryptoException("Unknown sender key")
        val body = m.copyOfRange(0, m.size - sigLen)
        val sig = m.copyOfRange(m.size - sigLen, m.size)
        // The signature is checked before any chain stepping. Any exception from an unusable key
        // or signature encoding counts as a failed check, so a rejected message neither advances
        // the chain nor consumes a skipped key.
        val ok = try {
            val v = Signature.getInstance("SHA256withECDSA")
            v.initVerify(publicKey(st.signingPub))
            v.update(body + sigContext(groupId, userId, deviceId))
            v.verify(rawToDer(sig))
        } catch (e: Exception) {
            false
        }
        if (!ok) throw GroupCryptoException("Bad signature")

        val ciphertext = m.copyOfRange(1 + 4 + 4, m.size - sigLen)
        var chainKey: ByteArray = st.chainKey
        var kiter = st.iteration
        // Works on a copy so that st stays unchanged if decryption fails below.
        val skipped = st.skipped.toMutableMap()
        // Stega fram till meddelandets iteration (kedjan är envägs); överhoppade nycklar sparas.
        val key: ByteArray
        val nonce: ByteArray
        when {
            // Older iterations can only use a stored skipped key. remove makes each key
            // single-use, so a replayed message fails here.
            Integer.compareUnsigned(iteration, kiter) < 0 -> {
                val sk = skipped.remove(iteration) ?: throw GroupCryptoException("Message already seen")
                key = sk.key; nonce = sk.nonce
            }
            // The unsigned distance allows up to exactly MAX_SKIP. With kiter 10, iteration 2010
            // passes and 2011 throws.
            Integer.compareUnsigned(iteration - kiter, MAX_SKIP) > 0 -> throw GroupCryptoException("Too far ahead")
            else -> {
                // For example, with kiter 3 and iteration 5, the keys for 3 and 4 are stored, 5 is
                // used, and kiter ends at 6.
                while (kiter != iteration) {
                    val s = step(chainKey)
                    skipped[kiter] = MessageKey(s.key, s.nonce)
                    chainKey = s.next; kiter++
                }
                val s = step(chainKey); key = s.key; nonce = s.nonce
                chainKey = s.next; kiter++
                if (skipped.size > MAX_SKIP) skipped.keys.sorted().take(skipped.size - MAX_SKIP).forEach(skipped::remove)
            }
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad(groupId, userId, deviceId, keyId, iteration))
        // A wrong key, nonce, AAD or tag surfaces here, and no new state is returned.
        val plain = try {
            cipher.doFinal(ciphertext)
        } catch (e: Exception) {
            throw GroupCryptoException("Could not open the message")
        }
        return plain to SenderState(st.keyId, kiter, chainKey, st.signingPub, skipped)
    }

    /**
     * Plain SHA-256 digest of the whole input.
     */
    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
}
