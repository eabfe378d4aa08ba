/*
 * Decides whether a slash-separated relative path names a push-related file, using only its first
 * and last segments. Only paths under shared_prefs or files can match.
 */
package com.obrafen.app

// プッシュ（FCM / Firebase）関連のファイルかを判定するファイル名パターン。
// shared_prefs は com.google.android.gms* / com.google.firebase* / FirebaseHeartBeat* /
// androidx.work* の xml のみ。files は Firebase Installation ファイル / generatefid.lock /
// com.google.firebase* と datastore 配下。
object PushFiles {

    private val FILE_PATTERNS: List<Regex> = listOf(
        Regex("PersistedInstallation.*\\.json"),
        Regex("generatefid\\.lock"),
        Regex("com\\.google\\.firebase.*"),
    )

    private val PREF_PATTERNS: List<Regex> = listOf(
        Regex("com\\.google\\.android\\.gms.*\\.xml"),
        Regex("com\\.google\\.firebase.*\\.xml"),
        Regex("FirebaseHeartBeat.*\\.xml"),
        Regex("androidx\\.work.*\\.xml"),
    )

    fun isPushFile(rel: String): Boolean {
        val segments = rel.split('/')
        val name = segments.last()
        // The first segment chooses the pattern list and only the last segment is tested, as a
        // whole string. So "files/a/generatefid.lock" matches, "files/com.google.firebase.x/y"
        // does not, and an empty path falls to false.
        return when (segments.firstOrNull()) {
            "shared_prefs" -> PREF_PATTERNS.any { it.matches(name) }
            "files" -> FILE_PATTERNS.any { it.matches(name) } ||
                segments.getOrNull(1)?.startsWith("datastore") == true
            else -> false
        }
    }
}
