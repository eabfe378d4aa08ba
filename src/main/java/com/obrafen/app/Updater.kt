package com.obrafen.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a release build and hands it to the system installer through a
 * PackageInstaller session.
 */
object Updater {

    /** Whether this app may install packages; since Android 8.0 the user grants
     *  this per app from a settings screen. */
    fun canInstall(ctx: Context) = ctx.packageManager.canRequestPackageInstalls()

    /** Opens the system screen where the user can let this app install packages.
     *  Whether it was granted needs canInstall() checked again on resume. */
    fun askPermission(ctx: Context) {
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /**
     * Streams the file into a new install session, verifies its SHA-256, then commits. Any failure
     * abandons the session and rethrows, including cancellation.
     */
    suspend fun install(ctx: Context, f: ReleaseFile, onProgress: (Float) -> Unit) =
        withContext(Dispatchers.IO) {
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(ctx.packageName)
                // A size of 0 means unknown, so none is declared.
                if (f.size > 0) setSize(f.size)
                // On Android 12+ let the update go through without a user prompt where allowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // Drop sessions left over from earlier attempts.
            installer.mySessions.forEach { runCatching { installer.abandonSession(it.sessionId) } }
            val id = installer.createSession(params)
            val session = installer.openSession(id)
            try {
                val req = Request.Builder()
                    .url("${BASE}/app/v2/downloads/${f.file}")
                    .header("Cache-Control", "no-cache").build()
                // Hashed as it streams, compared once the download is complete.
                val digest = MessageDigest.getInstance("SHA-256")
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) error("The download page answered ${r.code}")
                    val body = r.body ?: error("Empty download")
                    // Falls back to Content-Length, which is -1 when unknown; progress and the
                    // length check are then skipped.
                    val total = if (f.size > 0) f.size else body.contentLength()
                    var got = 0L
                    // Stream the download into the session in 64 KB chunks.
                    session.openWrite("obrafen.apk", 0, total).use { out ->
                        body.byteStream().use { inp ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = inp.read(buf)
                                if (n < 0) break
                                digest.update(buf, 0, n)
                                out.write(buf, 0, n)
                                got += n
                                // Clamped because the server may send more bytes than declared.
                                if (total > 0) onProgress((got.toFloat() / total).coerceIn(0f, 1f))
                            }
                        }
                        // Flushes the bytes to disk before the stream closes and the session is
                        // committed.
                        session.fsync(out)
                    }
                    // Fewer bytes than expected means the connection dropped
                    // before the whole file arrived.
                    if (total > 0 && got != total) error("The download was cut short")
                }
                val got256 = digest.digest().joinToString("") { b -> "%02x".format(b) }
                // Both sides are lowercase hex, so plain string equality is enough.
                if (got256 != f.sha256)
                    error("The downloaded file does not match the published checksum, so it was not installed")
                // The session id as request code keeps each session's PendingIntent separate.
                // Mutable so the installer can add its status extras.
                val pi = PendingIntent.getBroadcast(ctx, id,
                    Intent(ctx, InstallResultReceiver::class.java).setPackage(ctx.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                // Returns at once; the outcome arrives later at InstallResultReceiver.
                session.commit(pi.intentSender)
            } catch (e: Throwable) {
                runCatching { session.abandon() }
                throw e
            } finally {
                // Runs after both commit and abandon; the session is not reused.
                runCatching { session.close() }
            }
        }

    private val http = OkHttpClient()
}
