package com.obrafen.app

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM for uploaded media (attachments, thumbnails).
 *
 * sealLegacy/openLegacy are the whole-blob format with a separately stored
 * 12-byte IV; encrypt/encryptBytes/decryptBytes use the segmented LM1 format.
 */
object MediaCrypto {
    private val rnd = SecureRandom()

    fun newKey(): ByteArray = ByteArray(32).also { rnd.nextBytes(it) }

    fun newIv(): ByteArray = ByteArray(12).also { rnd.nextBytes(it) }

    /** Legacy: one whole-blob GCM under [iv]; returns ct || tag. */
    fun sealLegacy(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return c.doFinal(plain)
    }

    // LM1 segmented format: header "LM1\0" || 4-byte random prefix, then fixed
    // 64 KiB plaintext segments, each GCM-sealed independently (nonce = prefix
    // || big-endian index, AAD = "LM" || big-endian index || last-segment flag).
    // Truncation and segment reordering fail GCM. `encryptedSize` gives the
    // encrypted length for a plaintext length up front.
    const val HEAD = 8
    const val SEG = 65536
    const val TAG = 16
    private val MAGIC = byteArrayOf('L'.code.toByte(), 'M'.code.toByte(), '1'.code.toByte(), 0)

    /**
     * Each started 64 KiB segment adds one tag, and empty input still gives one tag-only segment.
     * Example: 100000 bytes makes two segments, so 8 + 100000 + 32 = 100040.
     */
    fun encryptedSize(plain: Long): Long =
        HEAD + plain + TAG * maxOf(1L, (plain + SEG - 1) / SEG)

    /**
     * A 4-byte prefix plus an 8-byte index fill the 12-byte GCM nonce, so each segment of one
     * stream gets its own nonce.
     */
    private fun nonce(prefix: ByteArray, i: Long) =
        ByteBuffer.allocate(12).put(prefix).putLong(i).array()
    /**
     * 2 + 8 + 1 = 11 bytes. Binding the last flag makes a stream cut at a segment boundary fail to
     * open.
     */
    private fun aad(i: Long, last: Boolean) =
        ByteBuffer.allocate(11).put("LM".toByteArray()).putLong(i).put((if (last) 1 else 0).toByte()).array()

    private fun seal(key: ByteArray, prefix: ByteArray, i: Long, last: Boolean,
                     data: ByteArray, len: Int): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce(prefix, i)))
        c.updateAAD(aad(i, last))
        return c.doFinal(data, 0, len)
    }

    fun openSegment(key: ByteArray, prefix: ByteArray, i: Long, last: Boolean,
                    ct: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce(prefix, i)))
        c.updateAAD(aad(i, last))
        return c.doFinal(ct)
    }

    /** Encrypt [input] to LM1 and hand it to [emit] in blocks of at most
     *  [pieceBytes]. Every piece equals [pieceBytes] except the last.
     *  Each piece is a fresh copy. Returns the plaintext byte count. */
    fun encrypt(key: ByteArray, input: InputStream, pieceBytes: Int,
                emit: (ByteArray) -> Unit): Long {
        val prefix = ByteArray(4).also { rnd.nextBytes(it) }
        // Capped at 4 MiB so that the Int.MAX_VALUE passed by encryptBytes does not preallocate a
        // huge buffer.
        val pending = java.io.ByteArrayOutputStream(minOf(pieceBytes, 4 shl 20) + SEG + TAG)
        pending.write(MAGIC)
        pending.write(prefix)
        var i = 0L; var total = 0L
        val cur = ByteArray(SEG); val nxt = ByteArray(SEG)
        // read may return fewer bytes than asked for, so a short result here means only end of
        // stream.
        fun fill(buf: ByteArray): Int {
            var n = 0
            while (n < buf.size) {
                val r = input.read(buf, n, buf.size - n)
                if (r < 0) break
                n += r
            }
            return n
        }
        var curLen = fill(cur)
        while (true) {
            // Reading ahead shows whether cur is the final segment before it is sealed. Input that
            // is an exact multiple of SEG therefore ends on a full segment with no empty trailer.
            val nxtLen = if (curLen == SEG) fill(nxt) else 0
            val last = nxtLen == 0
            pending.write(seal(key, prefix, i, last, cur, curLen))
            total += curLen; i++
            while (pending.size() >= pieceBytes) {
                val buf = pending.toByteArray()   // copy; resets keep `pending` flat
                // Cuts off exactly pieceBytes and carries the rest over, which may still hold
                // further whole pieces.
                emit(buf.copyOf(pieceBytes))
                pending.reset()
                pending.write(buf, pieceBytes, buf.size - pieceBytes)
            }
            if (last) break
            System.arraycopy(nxt, 0, cur, 0, nxtLen); curLen = nxtLen
        }
        // The tail is shorter than pieceBytes. With Int.MAX_VALUE this is the only emit.
        if (pending.size() > 0) emit(pending.toByteArray())
        return total
    }

    /** Legacy whole-blob GCM with a separately stored [iv]. */
    fun openLegacy(key: ByteArray, iv: ByteArray, blob: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return c.doFinal(blob)
    }

    /** Seal [plain] into one LM1 blob in memory. */
    fun encryptBytes(key: ByteArray, plain: ByteArray): ByteArray {
        val out = java.io.ByteArrayOutputStream(plain.size + 64)
        encrypt(key, ByteArrayInputStream(plain), Int.MAX_VALUE) { piece ->
            out.write(piece)
        }
        return out.toByteArray()
    }

    /** Open an LM1 blob in memory. */
    fun decryptBytes(key: ByteArray, blob: ByteArray): ByteArray {
        // The smallest valid blob is the header plus one tag, which is what an empty plaintext
        // produces.
        if (blob.size < HEAD + TAG ||
            blob[0] != MAGIC[0] || blob[1] != MAGIC[1] || blob[2] != MAGIC[2]) {
            throw java.security.GeneralSecurityException("Not an attachment")
        }
        val prefix = blob.copyOfRange(4, HEAD)
        val out = java.io.ByteArrayOutputStream(blob.size)
        var off = HEAD; var index = 0L
        while (off < blob.size) {
            // Every segment but the final one is exactly SEG + TAG bytes, so boundaries follow
            // from offsets alone.
            val ctLen = minOf(SEG + TAG, blob.size - off)
            // The segment that reaches the end of the blob must carry the same last flag used when
            // sealing, or GCM rejects it.
            val last = off + ctLen >= blob.size
            out.write(openSegment(key, prefix, index, last,
                blob.copyOfRange(off, off + ctLen)))
            off += ctLen; index++
        }
        return out.toByteArray()
    }
}
