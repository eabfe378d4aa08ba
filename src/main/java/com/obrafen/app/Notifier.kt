package com.obrafen.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

/** Decides what a push shows and posts it as a notification. */
object Notifier {

    /** The longest a call may ring. */
    const val RING_MS = 40_000L

    const val CH_MESSAGES = "messages"
    const val CH_CALLS = "calls"

    /** Maps a push's data to the notification to show, or null for an unknown kind. */
    fun plan(d: Map<String, String>, locked: Boolean = false): NotificationPlan? {
        val kind = d["kind"]
        // Title and body are cut to 60 and 100 characters before any fallback text applies.
        val title = (d["title"] ?: "Obrafen").take(60)
        val body = (d["body"] ?: "").take(100)
        val convId = d["conversationId"]?.toIntOrNull()
        // Any other kind gives null, so show() posts nothing.
        return when (kind) {
            "call_missed" -> NotificationPlan(
                CH_MESSAGES, title, "Missed call", tag = "call", id = 2,
                // No call id: the call is over, so a tap opens no ringing call screen.
                conversationId = null, ringing = false, callId = null, isVideo = false, timeoutMs = 0
            )
            "message" -> if (locked) NotificationPlan(
                // A locked thread shows neither sender nor words, only that a message arrived.
                CH_MESSAGES, "Obrafen", "New message", tag = "locked", id = 3,
                conversationId = null, ringing = false, callId = null, isVideo = false, timeoutMs = 0
            ) else {
                val b = if (body.isBlank()) "New message" else body
                // Conversation 7 gets id 1007 and -3 gets 500003, with 1000 when there is no id,
                // clear of the fixed ids 1, 2 and 3.
                NotificationPlan(
                    CH_MESSAGES, title, b,
                    tag = d["tag"] ?: "chat-${convId ?: 0}", id = convId?.let { if (it >= 0) 1000 + it else 500_000 - it } ?: 1000,
                    conversationId = convId, ringing = false, callId = null, isVideo = false, timeoutMs = 0
                )
            }
            // A call rings on the calls channel and stops after RING_MS.
            "call" -> NotificationPlan(
                CH_CALLS, title,
                if (d["isVideo"] == "true") "Incoming video call" else "Incoming call",
                tag = "call", id = 2,
                conversationId = null, ringing = true, callId = d["callId"],
                isVideo = d["isVideo"] == "true",
                timeoutMs = RING_MS,
            )
            // A push without a kind only says that something arrived.
            null, "" -> NotificationPlan(
                CH_MESSAGES,
                if (title.isBlank()) "Obrafen" else title,
                if (body.isBlank()) "You have a new notification" else body,
                tag = "wake", id = 1,
                conversationId = null, ringing = false, callId = null, isVideo = false, timeoutMs = 0
            )
            else -> null
        }
    }

    /** Creates the message and call channels. */
    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // A channel's sound and vibration are fixed once it exists; creating it again does not
        // change them.
        nm.createNotificationChannel(NotificationChannel(CH_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH))
        // The call channel rings with the default ringtone.
        val ring = NotificationChannel(CH_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH).apply {
            setSound(
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            enableVibration(true)
            // Starts at once, then vibrates 700 ms, pauses 500, vibrates 700, pauses 500.
            vibrationPattern = longArrayOf(0, 700, 500, 700, 500)
        }
        nm.createNotificationChannel(ring)
    }

    /** Whether the app is at least started. */
    fun appIsOnScreen(): Boolean =
        ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    /** Whether this push carries no kind. */
    fun isPrivate(d: Map<String, String>): Boolean = d["kind"].isNullOrEmpty()

    /** [again]: this replaces the notification already shown for the same push, so it does not sound a second time. */
    fun show(ctx: Context, d: Map<String, String>, again: Boolean = false) {
        // A missing or non-numeric conversation id reaches the lock check as null.
        val p = plan(d, LockedChats.isLocked(ctx, d["conversationId"]?.toIntOrNull())) ?: return
        // Nothing is posted while the app is started and Session.vault is set.
        if (appIsOnScreen() && Session.vault != null) return
        // Android 13 and later need the runtime permission; without it the push is dropped
        // silently.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return

        // Runs on every show, so the channels exist even on the first push after install.
        channels(ctx)
        val open = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // A tap opens that conversation, instead of just opening the app at the top.
            p.conversationId?.let { putExtra("open_conversation", it) }
            p.callId?.let { putExtra("incoming_call", it) }
        }
        // Using p.id as the request code gives each conversation its own PendingIntent; a shared
        // code would let FLAG_UPDATE_CURRENT overwrite another thread's extras.
        val pi = PendingIntent.getActivity(
            ctx,
            p.id,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(ctx, p.channel)
            .setSmallIcon(R.drawable.ic_stat)      // white-on-transparent, or it is a square
            .setContentTitle(p.title)
            .setContentText(p.body)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            // Private: the lock screen hides the content.
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(again)
        // Only "call" plans ring; a missed call posts under the same tag and id, so it replaces
        // the ringing one.
        if (p.ringing) {
            // A call category with a full-screen intent lets the call show over the lock screen.
            n.setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pi, true)
                // Stays until cancelled or it times out.
                .setOngoing(true)
                .setTimeoutAfter(p.timeoutMs)
        } else n.setCategory(NotificationCompat.CATEGORY_MESSAGE)
        // notify() can throw if the permission is revoked after the check above;
        // a skipped notification is better than a crash.
        runCatching { NotificationManagerCompat.from(ctx).notify(p.tag, p.id, n.build()) }
    }

    /** Removes the call notification. */
    fun cancelCall(ctx: Context) = NotificationManagerCompat.from(ctx).cancel("call", 2)
}
