/*
 * Downloads a published release file and installs it as an update of this app, except when
 * privateArea is set, where the work goes to Updater.install instead. run picks the storage name
 * from the first 16 characters of the checksum and deletes every other file there. It reuses an
 * already verified .apk, or calls download to fill a .part file and renames it, and it checks the
 * hash before commit. commit streams the verified file into a PackageInstaller session, and the
 * outcome arrives later at InstallResultReceiver.
 */
package com.obrafen.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// Downloads an update file into no-backup storage, resuming interrupted
// downloads, and installs it through a PackageInstaller session.
object UpdateDownload {

    /**
     * One shared client serves every download call.
     */
    private val http = OkHttpClient()

    /**
     * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters, which run compares
     * with f.sha256 by exact string equality.
     */
    private fun sha(file: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        return d.digest().joinToString("") { "%02x".format(it) }
    }

    // Removes files of other (or failed) versions; only the one matching
    // keepSha survives.
    fun cleanup(ctx: Context, keepSha: String?) {
        // Any failure while listing or deleting is swallowed, so cleanup never throws.
        runCatching {
            // A null keepSha gives a null prefix, and then every file in the directory is deleted.
            val prefix = keepSha?.take(16)
            File(ctx.noBackupFilesDir, "update").listFiles()?.forEach { f ->
                if (prefix == null || !f.name.startsWith("u-$prefix.")) f.delete()
            }
        }
    }

    // onProgress receives 0f..1f for the byte download and is not called
    // during session install.
    suspend fun run(ctx: Context, f: ReleaseFile, privateArea: Boolean, onProgress: (Float) -> Unit) {
        if (privateArea) {
            Updater.install(ctx, f, onProgress)
            return
        }
        withContext(Dispatchers.IO) {
            val dir = File(ctx.noBackupFilesDir, "update").apply { mkdirs() }
            val k = f.sha256.take(16)
            val apk = File(dir, "u-$k.apk")
            val part = File(dir, "u-$k.part")
            // Resume only possible for this exact version; anything else is garbage.
            dir.listFiles()?.forEach { if (!it.name.startsWith("u-$k.")) it.delete() }

            // A leftover .apk is reused only if its hash still matches; a stale or corrupt one is
            // deleted and downloaded again.
            if (!apk.exists() || sha(apk) != f.sha256) {
                apk.delete()
                download(f, part, onProgress)
                // The hash is checked after the rename, so a .part file is never trusted until it
                // is complete and matches.
                if (!part.renameTo(apk)) throw IllegalStateException("Could not save the update file")
                if (sha(apk) != f.sha256) {
                    apk.delete()
                    throw IllegalStateException("The downloaded file does not match the published checksum, so it was deleted. Press Update to download it again.")
                }
            } else {
                onProgress(1f)
            }
            // commit runs only after a successful hash check, on the IO dispatcher.
            commit(ctx, apk)
        }
    }

    // Downloads to .part, resuming with an HTTP Range request if a previous
    // attempt for the same version was interrupted.
    private fun download(f: ReleaseFile, part: File, onProgress: (Float) -> Unit) {
        // A .part longer than the published size cannot be resumed. For example, with size 1000, a
        // 1200-byte file is discarded and offset becomes 0, while a 1000-byte file counts as
        // complete.
        var offset = if (part.exists()) part.length() else 0L
        if (f.size > 0 && offset > f.size) { part.delete(); offset = 0 }
        if (f.size > 0 && offset == f.size) { onProgress(1f); return }

        val rb = Request.Builder()
            .url("$BASE/app/v2/downloads/${f.file}")
            .header("Cache-Control", "no-cache")
        if (offset > 0) rb.header("Range", "bytes=$offset-")
        try {
            http.newCall(rb.build()).execute().use { r ->
                if (r.code == 416) { part.delete(); throw IllegalStateException("The partial download was reset. Press Update to start again.") }
                if (!r.isSuccessful) throw IllegalStateException("The download page answered ${r.code}")
                // A server that ignores Range answers 200 with the whole file. offset then drops
                // to 0 and the stream below opens without append, which truncates the old .part.
                val resumed = offset > 0 && r.code == 206
                if (!resumed) offset = 0L
                val body = r.body ?: throw IllegalStateException("Empty download")
                // Without a published size, the total relies on contentLength, which can be -1. In
                // that case the total is not positive and no progress is reported.
                val total = if (f.size > 0) f.size else offset + body.contentLength()
                // Reports the resumed starting point first: offset 400 of 1000 gives 0.4.
                if (total > 0) onProgress((offset.toFloat() / total).coerceIn(0f, 1f))
                // Append to .part when the server resumed, otherwise start over.
                FileOutputStream(part, resumed).use { out ->
                    body.byteStream().use { ins ->
                        val buf = ByteArray(65536)
                        var done = offset
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                // A short body can end without an IOException, so the length is checked against
                // the published size.
                if (f.size > 0 && part.length() != f.size)
                    throw IllegalStateException("The download was cut short. Press Update to continue.")
            }
        } catch (e: IOException) {
            // keep .part: the next press resumes from here
            val pct = if (f.size > 0) (part.length() * 100 / f.size).toInt() else 0
            throw IllegalStateException("Connection lost at $pct%. Press Update to continue.")
        }
    }

    private fun commit(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(ctx.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= 31) {
                // On API 31 and later this asks the system to update without a confirmation prompt
                // where it allows that; otherwise the user is asked.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        // Abandon sessions left over from earlier attempts.
        installer.mySessions.forEach { runCatching { installer.abandonSession(it.sessionId) } }
        val sid = installer.createSession(params)
        // The session object has to be abandoned on failure and always closed; the try, catch and
        // finally below do that.
        val session = installer.openSession(sid)
        try {
            session.openWrite("obrafen.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // fsync makes sure the written bytes reach storage before the session is
                // committed.
                session.fsync(out)
            }
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            // The session id serves as the request code, which keeps each session's PendingIntent
            // distinct.
            val pi = PendingIntent.getBroadcast(
                ctx, sid,
                Intent(ctx, InstallResultReceiver::class.java).setPackage(ctx.packageName),
                flags
            )
            // commit returns at once; the install result arrives asynchronously at
            // InstallResultReceiver.
            session.commit(pi.intentSender)
        } catch (e: Throwable) {
            // Abandoning an uncommitted session releases its storage.
            runCatching { session.abandon() }
            throw e
        } finally {
            runCatching { session.close() }
        }
    }
}
