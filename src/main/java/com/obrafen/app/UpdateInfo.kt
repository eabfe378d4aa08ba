package com.obrafen.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Parsed release.json: the newest published build, with one download per ABI.
 */
class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val notes: String?,
    val arm64: ReleaseFile? = null,
    val armv7: ReleaseFile? = null,
) {
    /** The build for this device: arm64 when the device lists arm64-v8a, otherwise ARMv7. */
    fun fileFor(abis: Array<String>): ReleaseFile? {
        // Any position of arm64-v8a picks arm64, and a feed without an arm64 entry then gives null
        // rather than falling back to ARMv7.
        for (abi in abis) {
            if (abi == "arm64-v8a") return arm64
        }
        // Anything else we can still run takes the ARMv7 (32-bit ARM) build.
        return armv7
    }

    companion object {
        /** Fetch the feed and compare with the running build. Returns null when
         *  there is no newer build or the feed can't be read. */
        suspend fun check(current: Int): UpdateInfo? = withContext(Dispatchers.IO) {
            parse(fetchJson(), current)
        }

        /** The raw feed body, decoded as UTF-8. */
        suspend fun fetchJson(): String =
            String(Api.call("GET", "/app/v2/release.json", null, auth = false).bytes, Charsets.UTF_8)

        fun parse(json: String, current: Int): UpdateInfo? { return try {
            val o = JSONObject(json)
            val code = o.getInt("versionCode")
            // An equal versionCode counts as not newer, so the running build never offers itself.
            if (code <= current) return null
            fun file(key: String) = o.optJSONObject(key)?.let {
                // A missing size reads as 0, which Updater treats as unknown; the hash is
                // lowercased to match its lowercase hex digest.
                ReleaseFile(it.getString("file"), it.optLong("size"),
                    it.getString("sha256").lowercase())
            }
            UpdateInfo(o.getString("versionName"), code,
                o.txt("notes")?.takeIf { it.isNotBlank() },
                file("arm64"), file("armv7"))
        } catch (e: Exception) {
            // Malformed JSON or a missing required key reads the same as "no update".
            null
        } }
    }
}
