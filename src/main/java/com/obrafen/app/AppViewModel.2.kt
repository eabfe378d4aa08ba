package com.obrafen.app

import android.app.Application
import java.io.File

private const val KAT_ARGON2 = "83fcf7361cfda463e3e0794d8d7143ade6c5fc00fb17a1ab1d8a009291525cfb"
private const val KAT_HKDF = "34d61f3fb00f29ee2a0488281de9741f0e26b0380fdf48117a93f021fcd2bc4c"

/** 樣本盤點：可抹除的痕跡、推送件、存著的登入態，各自分開計數。 */
class StorageReport(val stored: Int, val push: Int, val saved: Int)

/** 單趟 walk 走過各資料目錄的檔案。avatar 預設圖與主題/語言偏好不算入；推送件、存著的登入態各自計數；
 * 其餘算作痕跡，wipe 為真時直接刪除。 */
fun storageReport(app: Application, wipe: Boolean = false): StorageReport {
    val dataDir = File(app.applicationInfo.dataDir)
    var s = 0; var p = 0; var k = 0
    /**
     * listOfNotNull drops the external dirs, which can be null when external storage is
     * unavailable, and walking each root visits files only.
     */
    listOfNotNull(
        app.filesDir, app.cacheDir, app.codeCacheDir, app.noBackupFilesDir,
        app.externalCacheDir, app.getExternalFilesDir(null),
        File(dataDir, "databases"), File(dataDir, "shared_prefs"),
    ).forEach { root -> root.walkBottomUp().filter { it.isFile }.forEach { f ->
        val rel = runCatching { f.relativeTo(dataDir).path }.getOrElse { f.path }
        when {
            // Order matters: preset avatars and theme/language prefs are excluded before the push
            // and saved-sign-in checks, so they are never counted or wiped.
            rel.startsWith("no_backup/avatarpresets/") ||
                rel == "shared_prefs/lc_theme.xml" ||
                rel == "shared_prefs/lc_lang.xml" -> {} // 預設圖/用戶偏好，非痕跡
            PushFiles.isPushFile(rel) -> p++
            SavedSignIn.isSavedFile(rel) -> k++
            else -> { s++; if (wipe) f.delete() }
        }
    } }
    return StorageReport(s, p, k)
}

/** 樣本盤點，只算痕跡（單一真相：`storageReport`）。 */
fun countStoredFiles(app: Application, wipe: Boolean = false): Int = storageReport(app, wipe).stored

/** 待送匣件的時戳：取檔案 mtime(毫秒)，0/負值時改用 `System.currentTimeMillis`。 */
fun outboxTs(f: File): Long = f.lastModified().takeIf { it > 0L } ?: System.currentTimeMillis()
