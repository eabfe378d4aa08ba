package com.obrafen.app

import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.whispersystems.libsignal.IdentityKey
import org.whispersystems.libsignal.IdentityKeyPair

/**
 * End-to-end оболочка мессенджера поверх Signal Protocol (org.whispersystems
 * libsignal): состояние, локи и примитивы шифрования сообщений.
 */
class MessagingEngine(
    private val myUserId: Int,
    private val vault: VaultClient,
    val store: ChatStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    // Shares the injected clock with the engine, so replacing now also drives SignalStore timing.
    val signal = SignalStore(vault, now)
    // A getter, not a stored field: every read goes through signal.own, so changes there show up
    // here.
    val identity: IdentityKeyPair get() = signal.own.identity
    val deviceId: Int get() = signal.own.deviceId

    /** Сериализует операции с libsignal. */
    private val cryptoLock = Mutex()

    private val directory = HashMap<Int, List<DirDevice>>() // peer -> peer devices (without this device)
    private var storiesVersion = 0

    /** ID своих сообщений. */
    private val mineIds = HashSet<Int>()
    /** Диалоги, которые уже встречались. */
    val knownConversations = LinkedHashSet<Int>()
    // Exposes signal.accepted rather than holding its own set.
    val accepted: HashSet<String> get() = signal.accepted

    // 載入 Signal 狀態，必要時向後端登錄本機裝置並交出新 token；全程持 cryptoLock。
    // onNewToken＝新 token 交付回呼。
    // replaceOthers＝後端要求連結時詢問：true＝取代既有裝置，false＝加入新裝置。
    // bindDevice＝已有狀態時以本機 deviceId 確認綁定，回 false 則重新登錄。
    suspend fun setup(
        onNewToken: suspend (String) -> Unit,
        replaceOthers: suspend () -> Boolean,
        bindDevice: (suspend (Int) -> Boolean)? = null
    ) = cryptoLock.withLock {
        // 已載入且綁定成功（或沒有 bindDevice）就不必重新登錄。
        val already = signal.load() && (bindDevice == null || bindDevice(signal.own.deviceId))
        if (already) return@withLock
        // 讀取上次的 deviceId（k/device）與各 vault 紀錄的版本。
        val deviceRec = vault.get('k', "device")
        val prevDevice = deviceRec?.let {
            // Unreadable or non-JSON device data gives null, so setup continues and no old device
            // is revoked.
            runCatching { JSONObject(String(it.data)).getInt("deviceId") }.getOrNull()
        }
        // A missing record counts as version 0.
        val deviceVer = deviceRec?.version ?: 0
        val prekeysVer = vault.get('k', "prekeys")?.version ?: 0
        val peersVer = vault.get('k', "peers")?.version ?: 0
        val reg = signal.create(deviceVer, prekeysVer, peersVer)
        // 後端回 409 link_required 時詢問使用者，依回答帶上 replaceExisting 或 addDevice 重送一次。
        val res = try { Api.e2eRegister(reg) } catch (e: ApiException) {
            if (e.status == 409 && e.message == "link_required") {
                val replace = replaceOthers()   // true＝取代既有裝置；false＝加入新裝置
                val retry = reg.put(if (replace) "replaceExisting" else "addDevice", true)
                // Only one retry is made; if it also fails, even with another 409, the exception
                // leaves setup.
                Api.e2eRegister(retry)
            } else throw e
        }
        signal.setDeviceId(res.first)
        Session.token = res.second      // 註冊成功後寫回 token
        // Commit comes after setting deviceId and token; onNewToken runs only after commit, still
        // inside cryptoLock.
        signal.commit()
        onNewToken(res.second)
        // deviceId 變了就撤回舊裝置，失敗則忽略。
        prevDevice?.let { if (it != res.first) runCatching { Api.e2eRevokeDevice(it) } }
    }

    // ---- Crypto (shared state, guarded by one lock) -----------------------------

    /** (userId, deviceId) pairs that don't count as being on the app. */
    private val excludedDevices = HashSet<Pair<Int, Int>>()

    /** Tops up the one-time prekeys on the server; a 409 from the server is ignored. */
    suspend fun maintainKeys() {
        cryptoLock.withLock {
            try {
                // A null result means no top-up is needed, so nothing is uploaded or committed.
                val upload = signal.refreshPreKeys(Api.e2ePrekeyCount()) ?: return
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
            val n = ByteBuffer.wrap(h, it * 2, 4).int.toLong() and 0xFFFFFFFFL
            "%05d".format(n % 100000)
        }
    }

    /** 占位内容：类型 1 + 40 字节随机数据（Base64）的 JSON 文本。 */
    private fun placeholder(): String {
        val bytes = ByteArray(40).also { SecureRandom().nextBytes(it) }
        return JSONObject().put("t", 1).put("b", b64(bytes)).toString()
    }

    /** Devices (userId to deviceId) without a usable session; they only ever get the placeholder. */
    private val unusableDevices = HashSet<Pair<Int, Int>>()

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
        lenient: Boolean = false,
    ): List<Triple<Int, Int, String>> = cryptoLock.withLock {
        try {
            // Marked devices are skipped so their bundles aren't fetched again on every call.
            val missing = devs.filter {
                !unusableDevices.contains(it.userId to it.deviceId) && !signal.hasSession(it.userId, it.deviceId)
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
                        unusableDevices.add(userId to deviceId)
                        continue
                    }
                    try {
                        signal.establish(userId, deviceId, bundle)
                    } catch (e: EnvelopeException) {
                        // Without lenient, the first failure aborts the whole call.
                        if (lenient) unusableDevices.add(userId to deviceId) else throw e
                    }
                }
            }
            val out = devs.map {
                // Sessions are checked again, because a device whose bundle wasn't returned still
                // has none and gets the placeholder.
                if (!unusableDevices.contains(it.userId to it.deviceId) && signal.hasSession(it.userId, it.deviceId)) {
                    Triple(it.userId, it.deviceId, signal.encrypt(it.userId, it.deviceId, plain))
                } else {
                    Triple(it.userId, it.deviceId, placeholder())
                }
            }
            signal.commit()
            out
        } catch (e: Throwable) {
            // Any Throwable, cancellation included, rolls the store back, so a failed call leaves
            // no half-built sessions; entries added to unusableDevices stay.
            signal.rollback()
            throw e
        }
    }

    // === Encrypted payloads (wrap/unwrap) ===

    internal suspend fun wrapFor(userId: Int, deviceId: Int, plain: ByteArray): String {
        val devs = listOf(DirDevice(userId, deviceId, null))
        /**
         * There is exactly one target, so the first result's ciphertext is the only one.
         */
        return encryptFor(devs, plain).first().third
    }

    internal suspend fun unwrapFrom(sender: Int, senderDevice: Int, ciphertext: String): ByteArray {
        // Signal state is committed only after a successful open; any failure rolls it back.
        cryptoLock.withLock {
            try {
                val r = open(sender, senderDevice, ciphertext)
                if (r.plain == null) throw EnvelopeException(r.failure ?: "could not be opened")
                signal.commit(); return r.plain
            } catch (e: Throwable) { signal.rollback(); throw e }
        }
    }

    internal suspend fun encryptForTesting(otherUserId: Int, plain: ByteArray): List<Triple<Int, Int, String>> =
        encryptFor(targets(otherUserId, refresh = false), plain)

    internal fun mediaJson(m: MediaRef, type: String): JSONObject =
        // legacy refs carry an iv; lm1 refs are marked with "fmt"
        if (m.isLegacy) {
            // Throws if a legacy ref has no iv.
            JSONObject().put("url", m.url).put("key", b64(m.key)).put("iv", b64(m.iv!!))
                .put("fileName", m.name).put("fileSize", m.size).put("fileMime", m.mime)
                .put("w", m.w).put("h", m.h)
                .apply { if (type == "voice") put("duration", m.durationMs / 1000.0) }
                .apply { m.thumbUrl?.let { put("thumbUrl", it) } }.apply { m.thumbIv?.let { put("thumbIv", b64(it)) } }
                .apply { if (m.hd) put("hd", true) }
        } else {
            JSONObject().put("fmt", "lm1").put("url", m.url).put("key", b64(m.key))
                .put("fileName", m.name).put("fileSize", m.size).put("fileMime", m.mime)
                .put("duration", m.durationMs).put("w", m.w).put("h", m.h)
                .apply { m.thumbUrl?.let { put("thumbUrl", it) } }.apply { m.thumbKey?.let { put("thumbKey", b64(it)) } }
                .apply { if (m.hd) put("hd", true) }
        }

    private fun innerOf(m: ChatMessage): ByteArray {
        val j = JSONObject().put("v", 1)
        val media = m.media
        when {
            m.type == "sticker" -> j.put("kind", "sticker")
                .put("packId", m.text.substringBefore('/'))
                .put("stickerId", m.text.substringAfter('/'))
            // A non-text type without media falls through to the text kind.
            m.type != "text" && media != null -> j.put("kind", "media").put("mediaType", m.type)
                .put("media", mediaJson(media, m.type)).put("caption", m.text)
                .apply { m.album?.let { put("album", it) } }
            else -> j.put("kind", "text").put("text", m.text)
                // optional presentation entities
                .apply { m.rich?.let { put("rich", JSONObject(it)) } }
                .apply { m.linkPreview?.let { put("preview", JSONObject(it)) } }
        }
        // Kotlin encodes the JSON string as UTF-8.
        return j.toString().toByteArray()
    }

    internal fun mediaFrom(o: JSONObject, type: String): MediaRef {
        val k = unb64(o.getString("key"))
        val fmt = txt(o, "fmt")
        val dur = o.optDouble("duration", 0.0)
        val thUrl = txt(o, "thumbUrl", "").ifBlank { null }
        return if (fmt == "lm1") MediaRef(
            url = o.getString("url"), key = k,
            name = txt(o, "fileName", "file"), size = o.optLong("fileSize"),
            mime = txt(o, "fileMime", "application/octet-stream"),
            durationMs = dur.toLong(), thumbUrl = thUrl,
            thumbKey = txt(o, "thumbKey", "").ifBlank { null }?.let { unb64(it) },
            w = o.optInt("w"), h = o.optInt("h"), hd = o.optBoolean("hd"),
        ) else MediaRef(
            url = o.getString("url"), key = k,
            name = txt(o, "fileName", if (type == "voice") "voice" else "file"),
            size = o.optLong("fileSize"),
            mime = txt(o, "fileMime", "").ifBlank { if (type == "voice") "audio/webm" else "application/octet-stream" },
            durationMs = (dur * 1000).toLong(), thumbUrl = thUrl,
            thumbKey = if (thUrl != null) k else null, w = o.optInt("w"), h = o.optInt("h"),
            iv = unb64(o.getString("iv")),
            thumbIv = txt(o, "thumbIv", "").ifBlank { null }?.let { unb64(it) },
            hd = o.optBoolean("hd"),
        )
    }

    // === Sticker / text ===

    /** Send a sticker, referenced as "packId/stickerId". */
    suspend fun sendSticker(
        convId: Int, otherUserId: Int, packId: String, stickerId: String,
        replyToMid: String? = null, replyToServerId: Int? = null,
        onLocal: ((ChatMessage) -> Unit)? = null, onSent: ((ChatMessage) -> Unit)? = null,
    ): ChatMessage {
        val mid = UUID.randomUUID().toString()
        val m = ChatMessage(mid, null, convId, myUserId, now(), "sticker", "$packId/$stickerId", replyToMid, "sending")
        // The caller sees the row before it is persisted.
        onLocal?.invoke(m); store.append(m)
        return deliver(m, otherUserId, replyToServerId, onSent)
    }

    /** Build a local "sending" text row and hand it to [onLocal]; it is neither stored nor sent here. */
    fun queueTextLocal(
        convId: Int, text: String, replyToMid: String?, rich: String?, linkPreview: String?,
        onLocal: (ChatMessage) -> Unit,
    ): ChatMessage {
        val m = ChatMessage(
            UUID.randomUUID().toString(), null, convId, myUserId, now(),
            "text", text, replyToMid, "sending", rich = rich, linkPreview = linkPreview,
        )
        onLocal(m); return m
    }

    /** Stores a new outgoing text message locally with status "sending" and returns it. */
    suspend fun queueText(
        convId: Int,
        text: String,
        replyToMid: String? = null,
        rich: String? = null,
        linkPreview: String? = null,
        onLocal: ((ChatMessage) -> Unit)? = null,
    ): ChatMessage {
        val message = ChatMessage(
            UUID.randomUUID().toString(),
            null,
            convId,
            myUserId,
            now(),
            "text",
            text,
            replyToMid,
            "sending",
            rich = rich,
            linkPreview = linkPreview,
        )
        // The callback receives the message before it is stored, so the caller has it even if
        // append throws.
        onLocal?.invoke(message)
        store.append(message)
        return message
    }

    /**
     * Encrypts and uploads a file and its optional thumbnail. Recipients on the website get the
     * legacy format: the whole file is read into memory and encrypted with an explicit IV.
     */
    suspend fun uploadMedia(
        input: InputStream,
        size: Long,
        name: String,
        mime: String,
        thumbJpeg: ByteArray?,
        w: Int,
        h: Int,
        web: Boolean,
        onProgress: (Float) -> Unit,
    ): MediaRef {
        val key = MediaCrypto.newKey()
        // 50331648 is 48 × 1024 × 1024. The declared size is checked before readBytes, so an
        // oversized file is refused without being loaded into memory.
        if (web) {
            // 48 MB
            if (size > 50331648L) {
                throw IllegalStateException("This file is too big to send to someone on the website (limit 48 MB)")
            }
            val iv = MediaCrypto.newIv()
            val bytes = input.readBytes()
            val fileId = MediaTransfer.uploadLegacy(key, iv, bytes, name, mime, onProgress)
            val thumbId: String?
            val thumbIv: ByteArray?
            if (thumbJpeg == null) {
                thumbId = null
                thumbIv = null
            } else {
                // The legacy thumbnail is encrypted under the file key, so it gets its own IV
                // instead of reusing iv.
                thumbIv = MediaCrypto.newIv()
                thumbId = MediaTransfer.uploadThumbLegacy(key, thumbIv, thumbJpeg)
            }
            // The recorded size is the count of bytes actually read, and the thumbnail key slot
            // repeats the file key.
            return MediaRef(
                fileId,
                key,
                name,
                bytes.size.toLong(),
                mime,
                0L,
                thumbId,
                if (thumbId != null) key else null,
                w,
                h,
                iv,
                thumbIv,
            )
        }
        val (fileId, uploadedSize) = MediaTransfer.uploadFile(key, input, size, name, mime, onProgress)
        val thumbId: String?
        val thumbKey: ByteArray?
        if (thumbJpeg == null) {
            thumbId = null
            thumbKey = null
        } else {
            // In the app format the thumbnail is encrypted under its own key rather than the file
            // key.
            thumbKey = MediaCrypto.newKey()
            thumbId = MediaTransfer.uploadThumb(thumbKey, thumbJpeg)
        }
        return MediaRef(fileId, key, name, uploadedSize, mime, 0L, thumbId, thumbKey, w, h)
    }

    /**
     * Nothing is stored if the upload throws. The message is stored as "sending" before delivery,
     * so a failed delivery leaves it in the store.
     */
    suspend fun sendFile(
        convId: Int,
        otherUserId: Int,
        input: InputStream,
        size: Long,
        name: String,
        mime: String,
        caption: String = "",
        thumbJpeg: ByteArray? = null,
        w: Int = 0,
        h: Int = 0,
        onProgress: (Float) -> Unit = {},
        viewOnce: Boolean = false,
        hd: Boolean = false,
        album: String? = null,
        replyToMid: String? = null,
        replyToServerId: Int? = null,
    ): ChatMessage {
        // The legacy upload is needed unless every member of the conversation uses the app.
        val web = !allOnApp(otherUserId)
        // hd is set only on the returned reference and does not change the upload.
        val ref = uploadMedia(input, size, name, mime, thumbJpeg, w, h, web, onProgress).copy(hd = hd)
        val message = ChatMessage(
            UUID.randomUUID().toString(),
            null,
            convId,
            myUserId,
            now(),
            "file",
            caption,
            replyToMid,
            "sending",
            ref,
            viewOnce = viewOnce,
            album = album,
        )
        store.append(message)
        val delivered = deliver(message, otherUserId, replyToServerId)
        if (!viewOnce) {
            return delivered
        }
        // A view-once message keeps no media reference on the sender's side.
        val cleared = delivered.copy(media = null)
        // deliver was given the message with its media, and only afterwards is the stored copy
        // replaced by one without it.
        store.update(convId, message.mid) { cleared }
        return cleared
    }

    /** Mark a view-once message as opened: notify the server (failures are
     *  ignored) and burn the local row's payload. */
    suspend fun openedViewOnce(m: ChatMessage) {
        // Notifying the server is best effort. A failure, or a null serverId, still lets the local
        // payload burn below.
        m.serverId?.let { runCatching { Api.viewOnceOpened(it) } }
        store.update(m.convId, m.mid) {
            it.copy(
                text = "",
                media = null,
                viewOnceOpened = true,
            )
        }
    }

    /** One of the view-once messages in this conversation was opened. */
    suspend fun viewOnceWasOpened(convId: Int, serverId: Int) {
        // A server id with no local row is ignored.
        val mid = midOf(convId, serverId) ?: return
        store.update(convId, mid) {
            // Burn the payload; the sender keeps the message text.
            it.copy(
                text = if (it.from == myUserId) it.text else "",
                media = null,
                viewOnceOpened = true,
            )
        }
    }

    // ============ voice ============

    /** Upload an encrypted voice note and send it. Uses the key+IV legacy upload
     *  unless [allOnApp] holds for the other user. */
    suspend fun sendVoice(
        convId: Int, otherUserId: Int, audio: ByteArray, durationMs: Long,
        mime: String = "audio/aac", replyToMid: String? = null, replyToServerId: Int? = null,
        viewOnce: Boolean = false, pendingKey: String? = null
    ): ChatMessage {
        val key = MediaCrypto.newKey()
        // Only the legacy upload creates an IV and stores it on the MediaRef.
        val ref = if (!allOnApp(otherUserId)) {
            val iv = MediaCrypto.newIv()
            val fid = MediaTransfer.uploadVoiceLegacy(key, iv, audio)
            MediaRef(fid, key, "voice", audio.size.toLong(), mime, durationMs, iv = iv)
        } else {
            val fid = MediaTransfer.uploadVoice(key, audio)
            MediaRef(fid, key, "voice", audio.size.toLong(), mime, durationMs)
        }
        // A re-send keeps the failed send's key as its id, so the server takes it once.
        val mid = pendingKey ?: UUID.randomUUID().toString()
        val pending = ChatMessage(mid, null, convId, myUserId, now(), "voice", "", replyToMid,
            "sending", ref, viewOnce = viewOnce)
        // The row is appended before delivery, so it exists with status "sending" even if deliver
        // throws.
        store.append(pending)
        val sent = deliver(pending, otherUserId, replyToServerId)
        if (!viewOnce) return sent
        // For view-once, the stored row and the returned copy both drop the MediaRef once delivery
        // returns, so the sender keeps no file id or key.
        val gone = sent.copy(media = null)
        store.update(convId, pending.mid) { gone }
        return gone
    }

    /**
     * Upload a voice note with the key+IV legacy scheme and return its [MediaRef]
     * without sending a message.
     */
    suspend fun uploadVoiceWeb(audio: ByteArray, durationMs: Long, mime: String = "audio/aac"): MediaRef {
        // This always uses the legacy key+IV scheme, whatever the recipient.
        val key = MediaCrypto.newKey(); val iv = MediaCrypto.newIv()
        val fid = MediaTransfer.uploadVoiceLegacy(key, iv, audio)
        return MediaRef(fid, key, "voice", audio.size.toLong(), mime, durationMs, iv = iv)
    }


    /**
     * Send text. Thin wrapper over [queueText] + [deliver].
     */
    suspend fun sendText(
        convId: Int,
        otherUserId: Int,
        text: String,
        replyToMid: String? = null,
        replyToServerId: Int? = null,
        rich: String? = null,
        linkPreview: String? = null
    ): ChatMessage {
        val queued = queueText(convId, text, replyToMid, rich, linkPreview)
        return deliver(queued, otherUserId, replyToServerId)
    }

    // ---- Sending ----

    // Deliver with retry on server-detected stale fan-out
    suspend fun deliver(
        m: ChatMessage,
        otherUserId: Int,
        replyToServerId: Int? = null,
        onSent: ((ChatMessage) -> Unit)? = null,
        saved: Deferred<*>? = null,
    ): ChatMessage {
        // Built once outside the loop, so every retry re-encrypts the same inner payload for
        // whatever target list that attempt fetched.
        val inner = innerOf(m)
        var forceRefresh = false
        var attempt = 0
        while (true) {
            try {
                val recipients = encryptFor(targets(otherUserId, forceRefresh), inner)
                // The server receives stickers as "text". The stored message keeps its "sticker"
                // type because the copy below leaves type unchanged.
                val res = Api.sendMessage(
                    m.convId,
                    recipients,
                    m.mid,
                    replyToServerId,
                    if (m.type == "sticker") "text" else m.type,
                    m.media?.url,
                    m.media?.thumbUrl,
                    m.forwarded,
                    m.viewOnce,
                )
                val sent = m.copy(
                    serverId = res.getInt("id"),
                    ts = isoToMs(res.txt("created_at")),
                    status = if (res.optBoolean("delivered")) "delivered" else "sent",
                    // Take the expiry from the server; 0 when it sends none.
                    expiresAt = if (res.isNull("expires_at")) 0L else isoToMs(res.txt("expires_at")),
                )
                // Hand the sent message to the caller, wait for a pending save,
                // then replace the stored row with the sent one.
                onSent?.invoke(sent)
                saved?.await()
                store.update(m.convId, m.mid) { sent }
                return sent
            } catch (e: ApiException) {
                // A 409 "device_mismatch" means the device list is stale. Refetch targets and
                // resend at most twice, so three attempts in all. After that, raise a friendlier
                // 409.
                if (e.status == 409 && e.message == "device_mismatch" && attempt < 2) {
                    forceRefresh = true
                    attempt += 1
                    continue
                }
                if (e.status == 409 && e.message == "device_mismatch") {
                    markFailed(m)
                    throw ApiException(409, "Devices keep changing, try again")
                }
                // Every other failure marks the message failed before rethrowing, so it never
                // stays pending.
                markFailed(m)
                throw e
            } catch (e: IdentityChangedException) {
                markFailed(m)
                throw e
            } catch (e: EnvelopeException) {
                markFailed(m)
                throw e
            } catch (e: StateConflictException) {
                markFailed(m)
                throw e
            } catch (e: IOException) {
                markFailed(m)
                throw e
            }
        }
    }

    /** Marks a send as failed, so that it is picked up by a later retry. */
    private suspend fun markFailed(m: ChatMessage) {
        store.update(m.convId, m.mid) { it.copy(status = "failed") }
    }

    /** Re-deliver my own messages in this conversation that are still failed
     *  or sending, in history order.
     *
     *  Stops at the first delivery that throws. Returns how many messages
     *  went through, so the caller knows what changed and can redraw. */
    suspend fun retryFailed(convId: Int, otherUserId: Int): Int {
        // The filter keeps history order, so older pending messages are delivered first.
        val pending = store.history(convId).filter {
            it.from == myUserId && (it.status == "failed" || it.status == "sending")
        }
        var sent = 0
        for (m in pending) {
            try {
                deliver(m, otherUserId)
                sent++
            } catch (_: Exception) {
                // This stops at the first failure, so later messages are never delivered ahead of
                // an earlier one that failed; the count covers only deliveries that went through.
                break
            }
        }
        return sent
    }

    // ── Receiving ──────────────────────────────────────────────────────────

    /** What opening an envelope produced: the plaintext, or why there is none.
     *
     * `already` means the envelope was processed before; `changed` means the
     * sender's identity key changed. */
    private class Opened(
        val plain: ByteArray?,
        val failure: String?,
        val already: Boolean = false,
        val changed: Boolean = false
    )

    private suspend fun open(senderId: Int, senderDeviceId: Int, ciphertext: String): Opened =
        try {
            Opened(signal.decrypt(senderId, senderDeviceId, ciphertext), null)
        } catch (e: AlreadyProcessedException) {
            // Already processed before, so there is nothing to show.
            Opened(null, null, already = true)
        } catch (e: IdentityChangedException) {
            // Rejected, but told apart from other rejections.
            signal.rollback()
            Opened(null, "the sender's safety number changed", changed = true)
        } catch (e: EnvelopeException) {
            // Unwind whatever the advance already wrote.
            signal.rollback()
            Opened(null, e.message ?: "could not be opened")
        }

    /** The mid of the message in the thread with this server id, or null. */
    private suspend fun midOf(convId: Int, serverId: Int): String? =
        store.history(convId, 2).find { it.serverId == serverId }?.mid

    /** Turn one server message into a ChatMessage, or null if there is nothing
     *  new to show.
     *
     *  Edits are handed to receiveEdit; other kinds than "message" are ignored.
     *  The envelope is opened under the ratchet lock, and the ratchet is
     *  committed once the message is stored, or rolled back if anything fails. */
    suspend fun receive(d: JSONObject): ChatMessage? {
        val kind = txt(d, "kind", "message")
        if (kind == "edit") return receiveEdit(d)
        if (kind != "message") return null

        val senderId = d.getInt("senderId")
        val senderDeviceId = d.getInt("senderDeviceId")
        val conversationId = d.getInt("conversationId")
        val serverId = d.getInt("id")
        val at = isoToMs(txt(d, "createdAt"))

        // The open, store and commit steps all run under one lock, so a concurrent receive cannot
        // commit or roll back this envelope's ratchet advance.
        cryptoLock.withLock {
            try {
                val opened = open(senderId, senderDeviceId, d.getString("ciphertext"))
                // A repeated envelope returns here with neither a commit nor a rollback.
                if (opened.already) return null
                val message = if (opened.plain != null) {
                    build(opened.plain, d, serverId, conversationId, senderId, at)
                } else {
                    // Stored as an unreadable notice, so the thread still shows it arrived.
                    unreadable(serverId, conversationId, senderId, at, opened.failure ?: "could not be opened")
                }
                val added = store.append(message)
                // This commit also runs when append reports the message was already stored; the
                // caller then gets null.
                signal.commit()
                return if (added) message else null
            } catch (e: Throwable) {
                signal.rollback()
                throw e
            }
        }
    }

    private suspend fun build(
        plain: ByteArray,
        d: JSONObject,
        sid: Int,
        convId: Int,
        sender: Int,
        ts: Long,
    ): ChatMessage {
        /**
         * A missing, null, zero or negative replyToId all mean no reply.
         */
        val replyId = if (d.isNull("replyToId") || !d.has("replyToId")) null
            else d.optInt("replyToId").takeIf { it > 0 }
        /**
         * If the replied-to message is not stored locally, this falls back to the "s<id>" form
         * used for received messages.
         */
        val replyTo = replyId?.let { midOf(convId, it) ?: ("s$it") }
        val forwarded = d.optBoolean("isForwarded")
        return try {
            val body = JSONObject(String(plain, Charsets.UTF_8))
            when (body.txt("kind", "text")) {
                "text" -> ChatMessage(
                    mid = "s$sid", serverId = sid, convId = convId, from = sender,
                    ts = ts, type = "text", text = body.txt("text"),
                    replyToMid = replyTo, status = "", media = null, forwarded = forwarded,
                    rich = Rich.cleanRich(body.optJSONObject("rich")),
                    linkPreview = Rich.cleanPreview(body.optJSONObject("preview")),
                    expiresAt = expiryOf(d),
                )

                "sticker" -> ChatMessage(
                    mid = "s$sid", serverId = sid, convId = convId, from = sender,
                    ts = ts, type = "sticker",
                    text = "${body.txt("packId")}/${body.txt("stickerId")}",
                    replyToMid = replyTo, status = "", media = null, forwarded = forwarded,
                )

                "media" -> {
                    // Either the body or the envelope can mark the message as voice.
                    val type = if (body.txt("mediaType") == "voice" ||
                        d.txt("messageType") == "voice"
                    ) "voice" else "file"
                    val media = mediaFrom(body.getJSONObject("media"), type)
                    // Both the file and the thumbnail address must pass, and a failure becomes an
                    // unreadable placeholder through the EnvelopeException handler.
                    if (!MediaRef.safeUrl(media.url) ||
                        (media.thumbUrl != null && !MediaRef.safeUrl(media.thumbUrl))
                    ) {
                        throw EnvelopeException("Attachment address is not valid")
                    }
                    if (d.optBoolean("isViewOnce")) {
                        // A present but null viewOnceOpenedAt still counts as unopened.
                        val done = d.has("viewOnceOpenedAt") && !d.isNull("viewOnceOpenedAt")
                        ChatMessage(
                            mid = "s$sid", serverId = sid, convId = convId, from = sender,
                            ts = ts, type = type, text = body.txt("caption"),
                            replyToMid = replyTo, status = "", forwarded = forwarded, viewOnce = true,
                            // An already opened view-once message keeps no media.
                            media = if (done) null else media, viewOnceOpened = done,
                        )
                    } else {
                        ChatMessage(
                            mid = "s$sid", serverId = sid, convId = convId, from = sender,
                            ts = ts, type = type, text = body.txt("caption"),
                            replyToMid = replyTo, status = "", forwarded = forwarded, media = media,
                            album = body.str("album"),
                        )
                    }
                }

                else -> unreadable(sid, convId, sender, ts, "from a newer version")
            }
        } catch (_: JSONException) {
            // Bad content still produces a placeholder bubble for this server id instead of
            // dropping the message.
            unreadable(sid, convId, sender, ts, "in an unknown format")
        } catch (_: IllegalArgumentException) {
            unreadable(sid, convId, sender, ts, "in an unknown format")
        } catch (e: EnvelopeException) {
            unreadable(sid, convId, sender, ts, e.message ?: "could not be opened")
        }
    }

    // Applies an incoming edit or caption change to a stored message; the session is rolled back on failure.
    private suspend fun receiveEdit(d: JSONObject): ChatMessage? {
        val sender = d.getInt("senderId")
        val device = d.getInt("senderDeviceId")
        val convId = d.getInt("conversationId")
        val serverId = d.getInt("id")
        // The lock covers opening, commit and rollback together, so two envelopes can never
        // interleave changes to the same session state.
        cryptoLock.withLock {
            try {
                val ciphertext = d.getString("ciphertext")
                val opened = open(sender, device, ciphertext)
                val plain = opened.plain ?: return null
                val body = JSONObject(String(plain, Charsets.UTF_8))
                val kind = body.txt("kind")
                // Other kinds are ignored, but the state from opening is still committed rather
                // than rolled back.
                if (kind != "edit" && kind != "caption") {
                    signal.commit()
                    return null
                }
                val mid = midOf(convId, serverId)
                var updated: ChatMessage? = null
                if (mid != null) {
                    store.update(convId, mid) { local ->
                        // Only the original author may rewrite a bubble.
                        if (local.from != sender || local.deleted) {
                            // Returning the message unchanged leaves updated as null, so a refused
                            // edit reports null just like a missing message.
                            return@update local
                        }
                        local.copy(text = body.txt("text"), edited = true).also { updated = it }
                    }
                }
                signal.commit()
                return updated
            } catch (e: Throwable) {
                // Any failure undoes the session changes from opening; only JSON errors are turned
                // into a null result, and everything else is rethrown after the rollback.
                signal.rollback()
                if (e !is JSONException) {
                    throw e
                }
                return null
            }
        }
    }

    /**
     * A missing or null expiresAt gives 0.
     */
    private fun expiryOf(d: JSONObject): Long =
        if (d.isNull("expiresAt") || !d.has("expiresAt")) 0
        else isoToMs(d.optString("expiresAt"))

    suspend fun purgeExpired(): Set<Int> {
        val now = System.currentTimeMillis()
        val changed = HashSet<Int>()
        // Iterates over a copy, so changes to knownConversations during the suspending calls
        // cannot disturb the loop.
        for (cid in knownConversations.toList()) {
            val msgs = store.history(cid, 2)
            for (m in msgs) {
                // Only a positive expiresAt at or before now counts as expired, so 0 or negative
                // values are never purged.
                if (m.expiresAt in 1..now) {
                    store.remove(cid, m.mid); changed.add(cid)
                }
            }
        }
        return changed
    }

    // ---- System lines ----

    /** Stores a system line; returns null if the store did not take it. */
    suspend fun onSystemLine(convId: Int, serverId: Int, sender: Int, event: String, ts: Long): ChatMessage? {
        val m = ChatMessage("sys-$serverId", serverId, convId, sender, ts, "system", event, null, "")
        return if (store.append(m)) m else null
    }

    // ---- Delivery ----

    private fun unreadable(serverId: Int, convId: Int, from: Int, ts: Long, why: String) =
        ChatMessage("bad-$serverId", serverId, convId, from, ts, "text", "⚠ A message could not be opened ($why).", null, "")

    /** Pulls pending deliveries, applies them, then acks them. */
    suspend fun syncPending(): List<ChatMessage> {
        runCatching { maintainKeys() }   // failures here are ignored
        val out = ArrayList<ChatMessage>()
        val acks = ArrayList<String>()
        for (d in Api.e2ePending()) {
            val kind = txt(d, "kind", "message")
            // Stories go through receiveStory and are not returned as messages.
            if (kind == "status") {
                // A story is acked only when receiveStory returns true.
                if (receiveStory(d)) acks.add(d.getString("deliveryId"))
                continue
            }
            // Kinds other than status, message and edit are skipped without an ack.
            if (kind != "message" && kind != "edit") continue
            receive(d)?.let { out.add(it) }
            acks.add(d.getString("deliveryId"))   // acked even when receive returned null
        }
        // All acks go out in one call after the loop, so if any receive throws, nothing from this
        // batch is acked.
        Api.e2eAck(acks)
        return out
    }

    /** Applies one live delivery and acks it. */
    suspend fun onLiveDelivery(d: JSONObject): ChatMessage? {
        val m = receive(d)
        // Acked only after receive returns, even when it returns null.
        Api.e2eAck(listOf(d.getString("deliveryId")))
        return m
    }

    private suspend fun loadStories(): MutableList<Story> {
        val rec = vault.get('s', "all")
        // Without a record the version drops to 0.
        storiesVersion = rec?.version ?: 0
        val list = ArrayList<Story>()
        if (rec != null) {
            val arr = JSONObject(String(rec.data, Charsets.UTF_8)).getJSONArray("s")
            for (i in 0 until arr.length()) list.add(Story.from(arr.getJSONObject(i)))
        }
        return list
    }

    private suspend fun mutateStories(f: (MutableList<Story>) -> Unit) {
        // Each attempt reloads the list and reapplies f, so f can run up to five times and must
        // tolerate that. Only a 409 conflict is retried; any other failure propagates.
        repeat(5) {
            val l = loadStories()
            f(l)
            // Stories that expired more than 48 hours ago (172,800,000 ms) are pruned on every
            // write.
            l.removeAll { it.expiresAt < now() - 48 * 3_600_000L }
            try {
                val arr = JSONArray()
                for (s in l) arr.put(s.toJson())
                val blob = JSONObject().put("s", arr).toString().toByteArray(Charsets.UTF_8)
                vault.put('s', "all", blob, storiesVersion)
                return
            } catch (e: ApiException) { if (e.status != 409) throw e }
        }
        // Reached only after five conflicts in a row.
        throw ApiException(409, "Stories are busy, try again")
    }

    private fun parseBg(s: String) = try {
        Color.parseColor(s)
    } catch (_: Exception) {
        0
    }

    private suspend fun receiveStory(d: JSONObject): Boolean {
        val sender = d.getInt("senderId")
        val senderDevice = d.getInt("senderDeviceId")
        val statusId = d.getInt("statusId")
        return cryptoLock.withLock {
            try {
                val o = open(sender, senderDevice, d.getString("ciphertext"))
                if (!o.already && o.plain != null) {
                    val body = JSONObject(o.plain.toString(Charsets.UTF_8))
                    // Payloads that are not statuses are committed and acked without being stored.
                    if (txt(body, "kind") != "status") { signal.commit(); return@withLock true }
                    val kind = txt(body, "type", "text")
                    val m = body.optJSONObject("media")
                    // Duration arrives in seconds and is kept in milliseconds, e.g. 2.5 becomes
                    // 2500.
                    val ref = if (kind != "text" && m != null) MediaRef("", unb64(m.getString("key")), "status", 0, txt(m, "mime", if (kind == "image") "image/jpeg" else "video/mp4"), (m.optDouble("duration", 0.0) * 1000).toLong(), iv = unb64(m.getString("iv"))) else null
                    val story = Story(statusId, sender, kind, if (kind == "text") txt(body, "text") else txt(body, "caption"), ref, parseBg(txt(body, "bg", "")), isoToMs(txt(d, "createdAt")), isoToMs(txt(d, "statusExpiresAt")))
                    // A redelivered story with a known statusId is not added twice.
                    mutateStories { l -> if (l.none { it.id == statusId }) l += story }
                    signal.commit()
                }
                true
            } catch (e: Throwable) {
                // Every failure rolls back. Malformed JSON or bad arguments return true, so the
                // delivery is acked and dropped; other errors propagate and nothing is acked.
                signal.rollback()
                when (e) {
                    is JSONException, is IllegalArgumentException -> true
                    else -> throw e
                }
            }
        }
    }

    @Throws(JSONException::class)
    suspend fun onLiveStory(d: JSONObject) { if (receiveStory(d)) Api.e2eAck(listOf(d.getString("deliveryId"))) }

    // ── Stories ──
    @Throws(JSONException::class)
    suspend fun stories(): List<Story> {
        val page = Api.statusFeed()
        val alive = page.associateBy { it.getInt("id") }
        val cached = loadStories()
        // Keeps only stories still in the feed and not yet expired; one whose expiresAt equals
        // now() is kept.
        val current = cached.filter { it.id in alive && it.expiresAt >= now() }
        val built = current.map { s ->
            val r = alive.getValue(s.id)
            val media = s.media?.let { m ->
                // A stored story without a media URL takes it from the feed
                // response, if it is safe; otherwise the media is dropped.
                if (m.url.isNotBlank()) m else txt(r, "media_url", "").takeIf { MediaRef.safeUrl(it) }
                    ?.let { m.copy(url = it) }
            }
            s.copy(media = media, viewed = r.optBoolean("viewed"),
                views = r.optInt("view_count"), muted = r.optBoolean("muted"))
        }
        // The cache is rewritten only when something was filtered out, and then only stories
        // missing from the feed are removed.
        if (built.size != cached.size) mutateStories { list -> list.removeAll { it.id !in alive } }
        // The caller's set is replaced in place by the ids of my own live stories.
        mineIds.clear()
        mineIds.addAll(built.filter { it.userId == myUserId }.map { it.id })
        return built.sortedBy { it.createdAt }
    }

    /** Posts a status: a `{v,kind,type,text,bg,caption,media}` plaintext encrypted to the
     *  backend's current status audience. The server rejects a stale audience with
     *  409 `device_mismatch`, handled by re-fetching it and encrypting again.
     *  @param kind the status type; "text" sends [text] as the body, other kinds as the caption.
     *  @param text the status body; for media statuses it travels as the caption.
     *  @param color an index into STORY_COLORS, or else an RGB color; sent hex-encoded as `bg` for text statuses. */
    suspend fun postStory(kind: String, text: String, color: Int, media: MediaRef?): Story {
        // A value inside the palette's index range is read as an index, never as RGB. The mask
        // drops alpha, e.g. 0xFF336699 gives "#336699".
        val bgHex = if (color in STORY_COLORS.indices)
            "#%06X".format(STORY_COLORS[color][0].toArgb() and 0xFFFFFF)
        else "#%06X".format(color and 0xFFFFFF)
        val plaintext = JSONObject()
            .put("v", 1)
            .put("kind", "status")
            .put("type", kind)
            // The body travels as the encrypted text; media statuses get an empty
            // plaintext `text` and carry theirs as the caption.
            .put("text", if (kind == "text") text else "")
            .put("bg", if (kind == "text") bgHex else JSONObject.NULL)
            .put("caption", if (kind == "text") "" else text)
            // The media key and iv travel inside the encrypted plaintext.
            .put("media", media?.let {
                JSONObject().put("key", b64(it.key))
                    .put("iv", b64(it.iv ?: error("Story media must be in the website's format")))
                    .put("mime", it.mime)
                    .put("duration", if (it.durationMs > 0L) it.durationMs / 1000.0 else JSONObject.NULL)
            } ?: JSONObject.NULL)
        val plain = plaintext.toString().toByteArray(Charsets.UTF_8)

        // Bounded retry on `device_mismatch`: the audience is fetched
        // again before each attempt to encrypt.
        var lastMismatch = false
        repeat(3) {
            try {
                val audience = Api.statusAudience()
                val devs = audience.map { DirDevice(it.first, it.second, null) }
                val payloads = encryptFor(devs, plain, lenient = true)
                val r = Api.postStatus(kind, media?.url, payloads)
                val s = Story(
                    id = r.getInt("id"), userId = myUserId, kind = kind, text = text, media = media,
                    color = color, createdAt = isoToMs(txt(r, "createdAt")),
                    expiresAt = isoToMs(txt(r, "expiresAt")))
                // Stored locally only after the server accepted the post.
                mutateStories { it.add(s) }
                return s
            } catch (e: ApiException) {
                // Only a 409 with exactly "device_mismatch" is retried; any other error propagates
                // at once.
                if (e.status == 409 && e.message == "device_mismatch") lastMismatch = true
                else throw e
            }
        }
        // Reached after three mismatches in a row.
        throw ApiException(409, "Devices keep changing, try again")
    }

    // ── STORIES ────────────────────────────────────────────────────

    suspend fun deleteStory(id: Int) {
        // The server delete runs first; if it throws, the local list is left unchanged.
        Api.deleteStatus(id)
        mutateStories { it.removeAll { s -> s.id == id } }
    }
    /** Drops the story from the local list without calling the server. */
    suspend fun removeStoryLocally(id: Int) = mutateStories {
        it.removeAll { s -> s.id == id }
    }
    /**
     * Best-effort: any failure is swallowed, so this never throws.
     */
    suspend fun markStoryViewed(id: Int) { try { Api.viewStatus(id) } catch (_: Throwable) {} }

    // ── SEARCH ─────────────────────────────────────────────────────

    /** Scans the messages held in the store for this conversation.
     *  The trimmed query must be at least 2 characters long; results
     *  come newest-first. */
    suspend fun search(convId: Int, query: String, limit: Int = 100): List<ChatMessage> {
        val q = query.trim()
        if (q.length < 2) return emptyList()
        // Reversing before take() keeps the last `limit` matches in store order.
        return store.all(convId)
            .filter { m ->
                !m.deleted && m.type != "call" && m.type != "sticker" &&
                    (m.text.contains(q, ignoreCase = true) ||
                        m.media?.name?.contains(q, ignoreCase = true) == true)
            }
            .asReversed()
            .take(limit)
    }

    // ── FORWARD ────────────────────────────────────────────────────

    /** Forwards a copy of [m] to another conversation. Non-legacy media is
     *  downloaded, re-keyed and re-uploaded in the legacy layout unless the
     *  recipient is on the app; otherwise the original media reference is
     *  reused as is. */
    suspend fun forward(m: ChatMessage, toConvId: Int, toUserId: Int, albumTag: String? = null, pendingKey: String? = null, onSent: ((ChatMessage) -> Unit)? = null): ChatMessage {
        // error() throws IllegalStateException, so callers must handle refusal.
        if (m.deleted || m.type == "call" || m.viewOnce) {
            error("This message cannot be forwarded")
        }
        var media = m.media
        // Null media makes this false, so text-only messages skip re-upload. Legacy media, or
        // recipients on the app, keep the original reference.
        if (media?.isLegacy == false && !allOnApp(toUserId)) {
            media = webMedia(m)
        }
        val fwd = ChatMessage(
            // Fresh UUID: a forward is a new message in a different chat.
            mid = UUID.randomUUID().toString(), serverId = null,
            convId = toConvId,
            from = myUserId, text = m.text, ts = now(), type = m.type,
            media = media, forwarded = true, status = "sending", album = albumTag,
        )
        // Stored locally as "sending" before delivery is attempted.
        store.append(fwd)
        return deliver(fwd, toUserId, onSent = onSent)
    }

    /** [m]'s media in the legacy (website) layout: legacy media as is, otherwise re-keyed and re-uploaded. */
    suspend fun webMedia(m: ChatMessage): MediaRef {
        var media = m.media ?: error("This message has no media")
        if (media.isLegacy) return media
        // Re-key and re-upload the media (and its thumbnail) in the legacy layout.
        val bytes = MediaTransfer.download(media.url, media.key)
        val key = MediaCrypto.newKey()
        val iv = MediaCrypto.newIv()
        val url = if (m.type == "voice") {
            MediaTransfer.uploadVoiceLegacy(key, iv, bytes)
        } else {
            MediaTransfer.uploadLegacy(key, iv, bytes, media.name, media.mime)
        }
        var tUrl: String? = null; var tIv: ByteArray? = null
        val thUrl = media.thumbUrl; val thKey = media.thumbKey
        if (thUrl != null && thKey != null) {
            val thumb = MediaTransfer.download(thUrl, thKey)
            tIv = MediaCrypto.newIv()
            tUrl = MediaTransfer.uploadThumbLegacy(key, tIv, thumb)
        }
        // The thumbnail shares the main media key but gets its own IV; thumbKey stays null
        // when no thumbnail was uploaded.
        media = MediaRef(url, key, media.name, bytes.size.toLong(), media.mime, media.durationMs, tUrl,
            thumbKey = if (tUrl != null) key else null, w = media.w, h = media.h,
            iv = iv, thumbIv = tIv)
        return media
    }

    /** Edit your own text/file message within the edit window after sending.
     *  Fans out to the recipient's devices; a file message keeps its file and only
     *  replaces its caption, so that case encrypts a {kind:'caption'} body. */
    suspend fun editText(convId: Int, otherUserId: Int, mid: String, newText: String): ChatMessage {
        val m = store.history(convId, 2).firstOrNull { it.mid == mid }
            ?: error("Message not found")
        check(m.from == myUserId && !m.deleted && (m.type == "text" || m.type == "file")) { "This message cannot be edited" }
        // The limit is 14 * 60,000 + 30,000 = 870,000 ms, i.e. 14.5 minutes after m.ts.
        check(now() - m.ts < 14 * 60_000L + 30_000) { "Messages can only be edited for 15 minutes" }
        val sid = m.serverId ?: error("Wait until the message is sent")
        val body = JSONObject().put("v", 1).put("kind", if (m.type == "file") "caption" else "edit").put("text", newText).toString().toByteArray()
        var refresh = false
        // Retry with a refreshed device list when the server reports a device mismatch.
        for (attempt in 0 until 3) {
            try {
                val ciphers = encryptFor(targets(otherUserId, refresh), body)
                Api.editMessage(sid, ciphers)
                // The local copy changes only after the server accepts the edit.
                val edited = m.copy(text = newText, edited = true)
                store.update(convId, mid) { edited }
                return edited
            } catch (e: ApiException) {
                // Only a 409 with exactly "device_mismatch" is retried, and later attempts use a
                // refreshed device list. Any other error propagates.
                if (e.status == 409 && e.message == "device_mismatch") { refresh = true; continue }
                throw e
            }
        }
        // Reached only after three device mismatches in a row.
        throw ApiException(409, "Devices keep changing, try again")
    }

    /**
     * A deleted file message becomes an empty text, with no attachment or reactions.
     */
    private fun tombstone(m: ChatMessage) = m.copy(type = "text", text = "", deleted = true, edited = false, reactions = emptyMap(), media = null)

    /** Delete for everyone (sender-only); messages not yet sent are only tombstoned locally. */
    suspend fun deleteForEveryone(convId: Int, mid: String) {
        // Unlike editText, a missing message is silently ignored.
        val m = store.history(convId, 2).firstOrNull { it.mid == mid } ?: return
        check(m.from == myUserId) { "Only the sender can do this" }
        m.serverId?.let { Api.request("POST", "/api/chat/messages/$it/delete-for-everyone") }
        store.update(convId, mid) { tombstone(it) }
    }

    /** 为我删除：先删本地消息，再通知服务端；请求失败不影响本地删除。 */
    suspend fun deleteForMe(convId: Int, mid: String) {
        val src = store.history(convId, 2)
        val msg = src.find { it.mid == mid } ?: return
        store.remove(convId, mid)
        // A message with no serverId is removed only locally, with no request sent.
        val serverId = msg.serverId ?: return
        // Failures are swallowed, and the local removal above is not rolled back.
        try { Api.request("POST", "/api/chat/messages/$serverId/delete-for-me") } catch (_: Throwable) {}
    }

    /** 给某消息设置自己的表情；emoji 为 null 时移除。 */
    suspend fun react(convId: Int, mid: String, emoji: String?) {
        val src = store.history(convId, 2)
        val msg = src.find { it.mid == mid } ?: return
        val serverId = msg.serverId ?: return
        if (emoji != null)
            Api.request("POST", "/api/chat/messages/$serverId/react",
                JSONObject().put("emoji", emoji))
        else Api.request("DELETE", "/api/chat/messages/$serverId/react")
        // This runs only after the request returns, so if it throws, local reactions stay
        // unchanged.
        store.update(convId, mid) { cur ->
            cur.copy(reactions = if (emoji == null) cur.reactions - myUserId
                     else cur.reactions + (myUserId to emoji))
        }
    }

    /** 应用远端事件到已知会话（撤回/表情），返回受影响的会话集合。 */
    suspend fun applyRemote(
        serverId: Int,
        deleted: Boolean,
        reactor: Int? = null, emoji: String? = null,
    ): Set<Int> {
        val affected = hashSetOf<Int>()
        for (cid in knownConversations) {
            val list = store.history(cid, 2)
            val mid = list.find { it.serverId == serverId }?.mid ?: continue
            val hit = store.update(cid, mid) { cur ->
                when {
                    // A deletion overrides any reaction passed in the same event.
                    deleted -> tombstone(cur)
                    // Reactions arriving for an already tombstoned message are dropped.
                    reactor != null && !cur.deleted ->
                        cur.copy(reactions = if (emoji == null) cur.reactions - reactor
                                             else cur.reactions + (reactor to emoji))
                    else -> cur
                }
            }
            // Only conversations whose update reported a hit are returned.
            if (hit) affected += cid
        }
        return affected
    }

    // ---- Reconciliation: recover delivery statuses & missed deletions from the timeline ----------
    suspend fun reconcile(convId: Int) {
        val timeline = Api.timeline(convId, 60)
        val local = store.history(convId, 2).filter { it.serverId != null }.associateBy { it.serverId }
        for (t in timeline) {
            // A system line is added only when its server id has no local copy.
            if (t.txt("message_type") == "system" && local.containsKey(t.getInt("id")).not()) {
                onSystemLine(convId, t.getInt("id"), t.optInt("sender_id"),
                    t.txt("system_event"), isoToMs(t.txt("created_at"))); continue
            }
            val m = local[t.getInt("id")] ?: continue
            // A tombstone is applied only once, and the message then skips the status and reaction
            // checks.
            if (t.optBoolean("deleted_for_everyone") && !m.deleted) { store.update(convId, m.mid) { tombstone(it) }; continue }
            if (m.deleted) continue
            // Our own messages: take the server's computed status. Monotonic rank guard — a stale
            // "sent" can never overwrite "read".
            if (m.from == myUserId) {
                val remote = when {
                    // A non-null read_at outranks the delivered flag.
                    t.isNull("read_at").not() -> "read"
                    t.optBoolean("delivered") -> "delivered"
                    else -> "sent"
                }
                if (rank(remote) > rank(m.status)) store.update(convId, m.mid) { it.copy(status = remote) }
            }
            val r = t.optJSONArray("reactions")
            if (r != null) {
                val map = HashMap<Int, String>()
                for (i in 0 until r.length()) { val o = r.getJSONObject(i); map[o.getInt("userId")] = o.getString("emoji") }
                // A present but empty array clears all reactions, while a missing array leaves
                // them as they are. If a user appears twice, the last emoji wins.
                if (map != m.reactions) store.update(convId, m.mid) { it.copy(reactions = map) }
            }
        }
    }

    // ---- Delivery statuses -----------------------------------------------------------------------
    // Returns the conversations in which at least one message was upgraded.
    suspend fun markStatus(serverIds: List<Int>, status: String): Set<Int> {
        val conversations = HashSet<Int>()
        for (convId in knownConversations) for (m in store.history(convId, 2))
            if (m.serverId in serverIds && m.from == myUserId && rank(status) > rank(m.status)) {
                store.update(convId, m.mid) { it.copy(status = status) }; conversations.add(convId)
            }
        return conversations
    }

    /**
     * "sending" and "failed" share rank 0, so the server can upgrade a failed message to "sent".
     * Unknown or null ranks -1, so any known status replaces it.
     */
    private fun rank(s: String?) = when (s) { "sending" -> 0; "failed" -> 0; "sent" -> 1; "delivered" -> 2; "read" -> 3; else -> -1 }
}
