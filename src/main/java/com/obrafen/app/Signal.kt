package com.obrafen.app

import android.util.Base64
import org.whispersystems.libsignal.SignalProtocolAddress

// --- Signal prekey lifecycle constants ---
const val PREKEY_INITIAL = 100
/**
 * Refill when fewer than 20 remain, topping up to 100.
 */
const val PREKEY_REFILL_BELOW = 20
const val PREKEY_TARGET = 100
/**
 * 7 × 86,400,000 = 604,800,000 ms.
 */
const val SPK_ROTATE_MS = 7 * 86400000L   // 7 days

/** Standard base64 without line wrapping (DEFAULT adds newlines). */
fun b64(b: ByteArray): String = Base64.encodeToString(b, Base64.NO_WRAP)
fun unb64(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)

/** The libsignal address of a user's device: name "userId:deviceId" with the device id. */
fun signalAddress(userId: Int, deviceId: Int) =
    SignalProtocolAddress("$userId:$deviceId", deviceId)
