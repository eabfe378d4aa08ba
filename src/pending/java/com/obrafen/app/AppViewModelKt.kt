/*
 * Walks the app's internal and external storage directories, counts the files found and can
 * optionally delete them. Files under the avatar preset folder and the theme and language
 * preference files are skipped entirely. Push and saved sign-in files are tallied separately and
 * are never deleted. countStoredFiles is a shorthand that returns only the count of the remaining
 * files.
 */
package com.obrafen.app

import android.app.Application
import java.io.File

private const val KAT_ARGON2 = "83fcf7361cfda463e3e0794d8d7143ade6c5fc00fb17a1ab1d8a009291525cfb"

private const val KAT_HKDF = "34d61f3fb00f29ee2a0488281de9741f0e26b0380fdf48117a93f021fcd2bc4c"

fun countStoredFiles(app: Application, wipe: Boolean = false): Int = storageReport(app, wipe).stored

fun storageReport(app: Application, wipe: Boolean = false): StorageReport {
    val appRoot = File(app.applicationInfo.dataDir)
    // listOfNotNull drops the external directories when they come back null.
    val roots = listOfNotNull(app.filesDir, app.cacheDir, app.codeCacheDir,
        app.noBackupFilesDir, app.externalCacheDir, app.getExternalFilesDir(null),
        File(appRoot, "databases"), File(appRoot, "shared_prefs"))
    var stored = 0; var pushCount = 0; var savedCount = 0
    roots.forEach { root ->
        root.walkBottomUp().filter { it.isFile }.forEach { f ->
            val rel = try { f.relativeTo(appRoot).path } catch (e: Throwable) { f.path }
            when {
                // return@forEach leaves only the inner lambda, so it skips this file and the walk
                // continues.
                rel.startsWith("no_backup/avatarpresets/") -> return@forEach
                rel == "shared_prefs/lc_theme.xml" -> return@forEach
                rel == "shared_prefs/lc_lang.xml" -> return@forEach
                PushFiles.isPushFile(rel) -> { pushCount++; return@forEach }
                SavedSignIn.isSavedFile(rel) -> { savedCount++; return@forEach }
            }
            stored++
            if (wipe) {
                f.delete()
            }
        }
    }
    return StorageReport(stored, pushCount, savedCount)
}
