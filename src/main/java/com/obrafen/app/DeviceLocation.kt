package com.obrafen.app

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import java.util.function.Consumer
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** One-shot fix from whichever location provider is enabled. Android 11+ can
 * take a fresh getCurrentLocation from the first enabled provider, bounded by a
 * 10 s timeout; otherwise the newest last known fix among the enabled
 * providers is used. Any failure yields null. */
object DeviceLocation {
    /**
     * Permission is not checked here; a SecurityException is caught below and yields null.
     */
    @SuppressLint("MissingPermission")
    suspend fun current(ctx: Context): Pair<Double, Double>? = try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // List order sets preference: GPS, then network, then passive. A provider whose check
        // throws counts as disabled.
        val providers = listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
        ).filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        if (Build.VERSION.SDK_INT >= 30 && providers.isNotEmpty()) {
            val fresh = withTimeoutOrNull(10_000) {
                suspendCancellableCoroutine<Location?> { cont ->
                    val signal = CancellationSignal()
                    // Cancellation, including the 10 s timeout, aborts the pending platform
                    // request.
                    cont.invokeOnCancellation { signal.cancel() }
                    lm.getCurrentLocation(
                        providers.first(),
                        signal,
                        ctx.mainExecutor,
                        Consumer { location -> cont.resume(location) { _ -> } },
                    )
                }
            }
            // A timeout or a null fix falls through to the newest last known location.
            fresh?.let { return Pair(it.latitude, it.longitude) }
        }
        providers.mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { Pair(it.latitude, it.longitude) }
    } catch (e: Throwable) { null }
}
