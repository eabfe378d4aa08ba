package com.obrafen.app

import android.app.Application
import android.util.Base64
import org.json.JSONObject
import java.io.File

/**
 * The sign-in that "Normal" mode keeps on the phone, under noBackupFilesDir/saved-signin: the
 * token, the vault id and root key, and blobs (cached lists, recent messages) sealed with that key.
 * What Normal mode keeps besides (the outbox and the media cache under noBackupFilesDir/normal-mode)
 * belongs with it: kept at start, forgotten with it.
 */
object SavedSignIn {
    const val DIR = "saved-signin"
    private const val NORMAL = "normal-mode"

    class Saved(val userId: Int, val username: String, val token: String, val vaultId: String, val rootKey: ByteArray)

    private fun dir(app: Application) = File(app.noBackupFilesDir, DIR)
    private fun main(app: Application) = File(dir(app), "signin.json")

    /** Whether a data-dir relative path belongs to the saved sign-in. */
    fun isSavedFile(rel: String): Boolean = rel.startsWith("no_backup/$DIR/") || rel.startsWith("no_backup/$NORMAL/")

    fun exists(app: Application): Boolean = main(app).isFile

    fun save(app: Application, s: Saved) {
        dir(app).mkdirs()
        main(app).writeText(JSONObject().put("userId", s.userId).put("username", s.username).put("token", s.token)
            .put("vaultId", s.vaultId).put("rootKey", Base64.encodeToString(s.rootKey, Base64.NO_WRAP)).toString())
    }

    fun load(app: Application): Saved? = runCatching {
        val o = JSONObject(main(app).readText())
        Saved(o.getInt("userId"), o.getString("username"), o.getString("token"), o.getString("vaultId"),
            Base64.decode(o.getString("rootKey"), Base64.DEFAULT))
    }.getOrNull()

    /** Forgets everything saved. */
    fun clear(app: Application) { dir(app).deleteRecursively(); File(app.noBackupFilesDir, NORMAL).deleteRecursively() }

    fun saveBlob(app: Application, name: String, bytes: ByteArray) {
        val s = load(app) ?: return
        File(dir(app), name).writeBytes(VaultCrypto.seal(s.rootKey, name, bytes))
    }

    fun loadBlob(app: Application, name: String): ByteArray? {
        val s = load(app) ?: return null
        val f = File(dir(app), name).takeIf { it.isFile } ?: return null
        return runCatching { VaultCrypto.open(s.rootKey, name, f.readBytes()) }.getOrNull()
    }

    fun dropBlob(app: Application, name: String) { File(dir(app), name).delete() }

    fun saveLists(app: Application, json: String) = saveBlob(app, "lists.bin", json.toByteArray(Charsets.UTF_8))
}
