package com.obrafen.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

object Transfers {
    /**
     * With a SupervisorJob, one failed transfer does not cancel the others or the scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Number of transfers currently running.
    private val active = AtomicInteger(0)
    @Volatile var afterIdle: (() -> Unit)? = null
    @Volatile var onIdle: (() -> Unit)? = null
    val note = MutableStateFlow("")            // current phase, shown as the notification text
    val progress = MutableStateFlow(-1)        // 0..100, or -1 = indeterminate

    val busy: Boolean get() = active.get() > 0

    // Runs block on the shared scope; TransferService is kept in the foreground while any
    // transfer is active and stopped once the last one completes.
    fun launch(ctx: Context, block: suspend CoroutineScope.() -> Unit): Job {
        val app = ctx.applicationContext
        // Only the 0-to-1 step starts the service. A refused start is ignored and the transfer
        // still runs.
        if (active.getAndIncrement() == 0) runCatching {
            ContextCompat.startForegroundService(app, Intent(app, TransferService::class.java))
        }
        val job = scope.launch(block = block)
        // This runs on success, failure or cancellation alike, so each launch decrements once.
        job.invokeOnCompletion {
            // Only the last transfer to finish resets the state and stops the service. A later
            // launch starts it again.
            if (active.decrementAndGet() == 0) {
                note.value = ""; progress.value = -1
                runCatching { app.stopService(Intent(app, TransferService::class.java)) }
                // afterIdle is one-shot and takes precedence over onIdle.
                Handler(Looper.getMainLooper()).post {
                    // afterIdle is cleared before it runs, so a callback that sets it again arms
                    // it for the next idle.
                    afterIdle?.let { afterIdle = null; it(); return@post }
                    onIdle?.invoke()
                }
            }
        }
        return job
    }

    // Stop the uploads themselves, not just the spinner — the foreground notification's Cancel
    // action.
    fun cancelAll() = scope.coroutineContext.cancelChildren()
}
