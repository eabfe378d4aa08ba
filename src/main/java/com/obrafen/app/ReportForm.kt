/*
 * Shows the report form while vm.reportFor holds a username and display name, and the
 * safety-number dialog while vm.safetyNumber is set. The form keeps the chosen reason, the details
 * text and up to three screenshot uris in local state and passes them to submitReport. After that
 * it shows the thank-you page once reportDone is true, or reportError under the fields. The dialog
 * shows the number with a Close button, and offers accepting a changed key only while changedKey
 * is set.
 */
package com.obrafen.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The reasons the report form offers, as the server stores them. */
val REPORT_REASONS = listOf(
    "Spam", "Harassment or threats", "Inappropriate content", "Pretending to be someone",
    "Scam or fraud", "Seems to be under age", "Something else",
)

/** Why, in what words, and up to three screenshots; sent as the server's report form. */
@Composable
fun ReportForm(vm: AppViewModel) {
    val (username, displayName) = vm.reportFor ?: return
    BackHandler(onBack = vm::closeReport)
    // Keyed by username, so reporting a different person starts with an empty form.
    val reason = remember(username) { mutableStateOf<String?>(null) }
    val details = remember(username) { mutableStateOf("") }
    val shots = remember(username) { mutableStateOf<List<Uri>>(emptyList()) }
    // A new pick replaces earlier screenshots, and only the first three are kept (pick five, keep
    // the first three). A cancelled pick yields an empty list and clears them.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { shots.value = it.take(3) }
    Column(Modifier.fillMaxSize().lcBackdrop().statusBarsPadding().navigationBarsPadding()) {
        ScreenTitle(I18n.t("Report {name}", mapOf("name" to displayName)), onBack = vm::closeReport)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (vm.reportDone) {
                Text(I18n.tr("Thank you. We will look at your report."), color = Lc.fg, fontSize = 16.sp)
                PrimaryButton("Close", vm::closeReport, Modifier.fillMaxWidth())
                // Ends the column content here, so none of the form fields draw after a finished
                // report.
                return@Column
            }
            SectionLabel("What is wrong?")
            // Single choice: tapping a chip replaces the reason, and the selected chip is the one
            // equal to it.
            REPORT_REASONS.forEach { r -> LcChip(r, reason.value == r) { reason.value = r } }
            LcField(details.value, { details.value = it }, Modifier.fillMaxWidth(), "Tell us more (optional)")
            TextButton({ pick.launch("image/*") }) {
                // The count is shown once something is picked, for example "Add screenshots (2)".
                Text(I18n.tr("Add screenshots") + if (shots.value.isEmpty()) "" else " (${shots.value.size})", color = Lc.blue)
            }
            vm.reportError?.let { RawText(it, color = Lc.danger, fontSize = 14.sp) }
            // The button is disabled without a reason or while reportBusy. The lambda also returns
            // without sending when the reason is null.
            PrimaryButton("Send report", { vm.submitReport(reason.value ?: return@PrimaryButton, details.value, shots.value) },
                Modifier.fillMaxWidth(), enabled = reason.value != null && !vm.reportBusy)
        }
    }
}

/** The safety number of the open chat; when their key changed, accepting it resumes sending. */
@Composable
fun SafetyNumberDialog(vm: AppViewModel) {
    // No dialog while there is no safety number.
    val number = vm.safetyNumber ?: return
    LcAlert(
        onDismiss = vm::closeSafety,
        title = { Text(I18n.tr("Safety number")) },
        body = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shown as given by the view model, to be compared by eye with the other phone.
                RawText(number, color = Lc.fg, fontSize = 18.sp)
                Text(I18n.tr("Compare it with the other person's phone. If both show the same number, nobody is in between."), fontSize = 13.sp)
            }
        },
        confirm = if (vm.changedKey == null) null else ({ TextButton(vm::acceptNewKey) { Text(I18n.tr("Accept new key"), color = Lc.accent) } }),
        dismiss = { TextButton(vm::closeSafety) { Text(I18n.tr("Close"), color = Lc.muted) } },
    )
}
