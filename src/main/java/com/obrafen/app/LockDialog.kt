package com.obrafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

/** The delays the lock offers, in milliseconds; negative is never. */
val LOCK_CHOICES = listOf(0L, 30_000L, 60_000L, 5 * 60_000L, 30 * 60_000L, -1L)

/** How long the app may stay away before it locks, in words. */
fun lockLabel(ms: Long): String = when {
    ms < 0 -> "Never"
    ms == 0L -> "Immediately"
    ms < 60_000L -> "${ms / 1000} seconds"
    ms == 60_000L -> "1 minute"
    else -> "${ms / 60_000L} minutes"
}

/** The control beside the lock row: its Change button, which opens the choices (MeTab shows them while [dialog] is "lock"). */
@Composable
fun LockDialog(dialog: MutableState<String?>) = MeTabChangeButton(dialog)()

@JvmName("LockDialogText")
@Composable
fun LockDialog(dialog: MutableState<String>) = SmallPill("Change", { dialog.value = "lock" })

/** The choices of delay; the one in use is marked. */
@Composable
fun LockChoices(vm: AppViewModel, onClose: () -> Unit) {
    LcAlert(
        onDismiss = onClose,
        title = { Text(I18n.tr("Lock after leaving the app")) },
        body = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                for (ms in LOCK_CHOICES) {
                    LcChip(lockLabel(ms), vm.lockGraceMs == ms) { vm.setLockGrace(ms); onClose() }
                }
            }
        },
        dismiss = { TextButton(onClose) { Text(I18n.tr("Cancel")) } },
    )
}
