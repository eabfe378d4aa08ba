package com.obrafen.app

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * On-device re-authentication: the real OS biometric / device-credential
 * prompt via [BiometricPrompt]. Callback-based so it runs inside a plain
 * non-suspend click handler.
 */
object DeviceLock {

    /**
     * Request code for the pre-28 credential screen; its activity result is meant for pendingOld.
     */
    const val REQUEST_OLD = 4711

    /** Callback waiting for the API < 28 credential activity's result. */
    @Volatile var pendingOld: ((Boolean) -> Unit)? = null

    /** True when the device has any lock the app could re-authenticate with. */
    fun available(ctx: Context): Boolean =
        ctx.getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true

    /** Shows the system authentication prompt; reports success. */
    fun authenticate(activity: FragmentActivity, title: String, onResult: (Boolean) -> Unit) {
        // Without a secure lock no prompt can succeed, so failure is reported immediately.
        if (!available(activity)) { onResult(false); return }
        // Below API 28 the deprecated keyguard credential screen is used instead of
        // BiometricPrompt.
        if (Build.VERSION.SDK_INT >= 28) {
            val prompt = BiometricPrompt(
                activity,
                ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onResult(true)
                    // Any error, including user cancel, reports false. onAuthenticationFailed is
                    // not overridden, so a rejected biometric attempt leaves the prompt open.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onResult(false)
                },
            )
            // No negative button is set because DEVICE_CREDENTIAL is allowed, and the builder
            // rejects both together.
            val info = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build()
            // If authenticate throws, the caller still gets a result.
            runCatching { prompt.authenticate(info) }.onFailure { onResult(false) }
        } else {
            @Suppress("DEPRECATION")
            val intent = activity.getSystemService(KeyguardManager::class.java)?.createConfirmDeviceCredentialIntent(title, null)
            if (intent == null) { onResult(false); return }
            // Stored before launching so the result can reach it. A second call overwrites an
            // earlier pending callback.
            pendingOld = onResult
            // If the launch fails, the callback is cleared so a later result cannot invoke it.
            runCatching { @Suppress("DEPRECATION") activity.startActivityForResult(intent, REQUEST_OLD) }
                .onFailure { pendingOld = null; onResult(false) }
        }
    }
}
