/*
 * Sets up Firebase from values written in code and keeps the server's record of this device's FCM
 * token in step with the device. register sends a pending or freshly fetched token to the server.
 * unregister asks the server to drop the current token, then deletes that token and the Firebase
 * installation on the device. pendingToken is volatile, so a write on one thread is seen by
 * register on another.
 */
package com.obrafen.app

import android.app.Application
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

// FCM ラッパ。google-services.json なしでコード上のオプションから Firebase を初期化し、
// FCM トークンをサーバに登録する。
object Push {

    /**
     * Computed on each read; init, register and unregister return at once unless all three literal
     * strings are non-blank.
     */
    val configured: Boolean
        get() = "YOUR_FCM_APP_ID".isNotBlank() && "YOUR_FCM_API_KEY".isNotBlank() && "YOUR_FCM_PROJECT_ID".isNotBlank()

    fun init(app: Application) {
        if (!configured) return
        // Setup is skipped when any FirebaseApp already exists, so the call that register makes on
        // every run never initializes twice.
        if (FirebaseApp.getApps(app).isEmpty()) {
            val options = FirebaseOptions.Builder()
                .setApiKey("YOUR_FCM_API_KEY")
                .setApplicationId("YOUR_FCM_APP_ID")
                .setProjectId("YOUR_FCM_PROJECT_ID")
                .setGcmSenderId("YOUR_FCM_SENDER_ID")
                .build()
            FirebaseApp.initializeApp(app, options)
        }
    }

    // OS の通知許可。
    fun notificationsAllowed(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()

    // 登録待ちのトークン。セットされていれば register() は getToken() を呼ばずにこれを登録する。
    @Volatile
    var pendingToken: String? = null

    // pendingToken（なければ getToken() の結果）→ POST /api/push/fcm。
    // 成功したら pendingToken をクリアして true（サーバ登録済み）。
    suspend fun register(ctx: Context): Boolean {
        if (!configured) return false
        return try {
            init(ctx.applicationContext as Application)
            // A set pendingToken wins; otherwise the Firebase token task is awaited, and any
            // failure there ends in the catch below.
            val token = pendingToken ?: FirebaseMessaging.getInstance().token.await()
            // If this throws, pendingToken stays set and the same token is retried on the next
            // call.
            Api.request("POST", "/api/push/fcm", JSONObject().put("token", token))
            pendingToken = null
            true
        } catch (e: Exception) {
            false
        }
    }

    // getToken → POST /api/push/fcm/remove → deleteToken → Firebase Installations delete。
    // ベストエフォート: 各ステップの失敗は握りつぶして次のステップへ進み、throw しない。
    suspend fun unregister(ctx: Context) {
        if (!configured) return
        try {
            // The token is read before deleteToken so the server learns which one to drop; a
            // failure here skips only the server call.
            FirebaseMessaging.getInstance().getToken().await().let { token ->
                try {
                    Api.request("POST", "/api/push/fcm/remove", JSONObject().put("token", token))
                } catch (_: Throwable) { }
            }
        } catch (_: Throwable) { }
        try { FirebaseMessaging.getInstance().deleteToken().await() } catch (_: Throwable) { }
        // This runs last, even when every earlier step failed.
        try { FirebaseInstallations.getInstance().delete().await() } catch (_: Throwable) { }
    }
}
