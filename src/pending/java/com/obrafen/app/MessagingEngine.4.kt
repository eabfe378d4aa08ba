package com.obrafen.app

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 消息引擎。
 */
class MessagingEngine(
    private val myUserId: Int,
    private val signal: SignalStore,
) {

    private val cryptoLock = Mutex()

    /** 该用户的设备是否全部为非 app 客户端（至少一台）；查询失败时视为 false。 */
    suspend fun hasOnlyWebDevices(userId: Int): Boolean = try {
        val list = devices(userId, true).filter { it.userId == userId }
        list.isNotEmpty() && list.none { it.client == "app" }
    } catch (e: Exception) { false }

    /** 安全码：成员设备身份公钥（已钉住优先）排序后 SHA-256 展示 12 组数字。 */
    suspend fun safetyNumber(otherUserId: Int): String {
        val peers = devices(otherUserId, true)
        val keys = mutableMapOf<Pair<Int, Int>, ByteArray>()
        // Pinned keys win; only unpinned devices are fetched.
        cryptoLock.withLock {
            for (d in peers) signal.pinnedIdentity(d.userId, d.deviceId)?.let {
                keys[d.userId to d.deviceId] = it
            }
        }
        val missing = peers.filter { (it.userId to it.deviceId) !in keys }
        // Bundles are requested 50 devices at a time.
        for (ch in missing.chunked(50)) {
            for (b in Api.e2eBundles(ch.map { it.userId to it.deviceId }, true)) {
                val k = unb64(b.getString("identityKey"))
                // Keys that are not 33 bytes are dropped, so that device is left out of the
                // number.
                if (k.size == 33) keys[b.getInt("userId") to b.getInt("deviceId")] = k
            }
        }
        val mine: Triple<Int, Int, ByteArray> =
            Triple(myUserId, deviceId, signal.own.identity.publicKey.serialize())
        val all = (listOf(mine) + keys.map { Triple(it.key.first, it.key.second, it.value) })
            .sortedWith(compareBy({ it.first }, { it.second }))
        val md = MessageDigest.getInstance("SHA-256")
        md.update("obrafen-safety-v2".toByteArray())
        for ((u, dv, k) in all) {
            md.update(u.toString().toByteArray()); md.update(":".toByteArray())
            md.update(dv.toString().toByteArray()); md.update(k)
        }
        val h = md.digest()
        return (0 until 12).joinToString(" ") {
            // Group i reads the overlapping bytes 2i..2i+3 as an unsigned int, so group 11 ends at
            // byte 25 of the 32. The value mod 100000 is padded to five digits.
            val n = java.nio.ByteBuffer.wrap(h, it * 2, 4).int.toLong() and 0xFFFFFFFFL
            "%05d".format(n % 100000)
        }
    }

    /** 占位内容：类型 1 + 40 字节随机数据（Base64）的 JSON 文本。 */
    private fun placeholder(): String {
        val bytes = ByteArray(40).also { SecureRandom().nextBytes(it) }
        return JSONObject().put("t", 1).put("b", b64(bytes)).toString()
    }

}
