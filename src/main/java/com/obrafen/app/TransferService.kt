/*
 * Runs the upload foreground service that shows one ongoing notification under id 78 and keeps it
 * in step with Transfers. Each start either handles the notification's Cancel action, or creates
 * the channel, enters the foreground and launches a watcher that reposts the notification from
 * note and progress. onDestroy stops that watcher.
 */
package com.obrafen.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class TransferService : Service() {

    private var watcher: kotlinx.coroutines.Job? = null

    /**
     * A negative pct gives an indeterminate bar at 0. For example, pct 40 shows 40 of 100, while
     * pct -1 shows a spinner.
     */
    internal fun build(text: String, pct: Int = -1): Notification = NotificationCompat.Builder(this, "transfers")
        .setSmallIcon(R.drawable.ic_stat)
        .setContentTitle("Obrafen")
        .setContentText(text)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(100, pct.coerceAtLeast(0), pct < 0)
        .setContentIntent(PendingIntent.getActivity(this, 8,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE))
        .addAction(0, "Cancel", PendingIntent.getService(this, 9,
            Intent(this, TransferService::class.java).setAction("cancel"), PendingIntent.FLAG_IMMUTABLE))
        .build()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "cancel") {
            Transfers.cancelAll()          // stop the uploads themselves, not just the spinner
            return START_NOT_STICKY
        }
        // The channel must exist before startForeground posts on it, and creating it again on
        // later starts does not replace the existing channel.
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("transfers", "Uploads", NotificationManager.IMPORTANCE_LOW))
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(78, build("Sending…"), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else
                startForeground(78, build("Sending…"))
        } catch (_: Exception) { stopSelf(); return START_NOT_STICKY }   // foreground start refused
        // Cancels any previous collector so that repeated start commands leave only one coroutine
        // updating the notification.
        watcher?.cancel()
        watcher = CoroutineScope(Dispatchers.Main).launch {
            // combine emits whenever either flow changes, so each new phase or percentage reposts
            // id 78. An empty note falls back to Sending….
            combine(Transfers.note, Transfers.progress) { t, p -> t to p }
                .collect { (t, p) -> runCatching {
                    getSystemService(NotificationManager::class.java)!!
                        .notify(78, build(t.ifEmpty { "Sending…" }, p))
                } }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() { watcher?.cancel(); super.onDestroy() }
}
