package com.obrafen.app

import android.util.Base64
import org.whispersystems.libsignal.IdentityKeyPair
import org.whispersystems.libsignal.ecc.Curve

/**
 * Signs call offers and answers with the device's identity key, so the other side can tell which
 * device placed or took the call. The signed text binds the kind, both users, the time, the media
 * kind, the reference of the offer ([sdpRef]: the offer's own digest, or for an answer the digest of
 * the offer it answers) and a digest of the SDP it carries.
 */
object CallSigner {
    /** How far a signed time may stand from the verifier's clock. */
    const val MAX_SKEW_MS = 5 * 60_000L

    /** SHA-256 of the SDP, hex. */
    fun refOf(sdp: String): String = VaultCrypto.hex(VaultCrypto.sha256(sdp))

    private fun text(kind: String, fromUserId: Int, toUserId: Int, ts: Long, isVideo: Boolean, sdpRef: String, sdp: String) =
        "obrafen-call-v1|$kind|$fromUserId|$toUserId|$ts|$isVideo|$sdpRef|${refOf(sdp)}".toByteArray(Charsets.UTF_8)

    fun sign(
        identity: IdentityKeyPair, kind: String, fromUserId: Int, toUserId: Int,
        ts: Long, isVideo: Boolean, sdpRef: String, sdp: String,
    ): String {
        val sig = Curve.calculateSignature(identity.privateKey, text(kind, fromUserId, toUserId, ts, isVideo, sdpRef, sdp))
        return Base64.encodeToString(sig, Base64.NO_WRAP)
    }

    /** [pub] is the serialized identity key of the sending device. */
    fun verify(
        pub: ByteArray, sig: String, kind: String, fromUserId: Int, toUserId: Int,
        ts: Long, isVideo: Boolean, sdpRef: String, sdp: String, nowMs: Long,
    ): Boolean = try {
        kotlin.math.abs(nowMs - ts) <= MAX_SKEW_MS &&
            Curve.verifySignature(Curve.decodePoint(pub, 0),
                text(kind, fromUserId, toUserId, ts, isVideo, sdpRef, sdp), Base64.decode(sig, Base64.DEFAULT))
    } catch (e: Exception) { false }
}
