package com.obrafen.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MessagingEngine(
    private val vault: VaultClient,
    private val store: ChatStore,
    private val signal: SignalStore,
    private val cryptoLock: Mutex
) {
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

}
