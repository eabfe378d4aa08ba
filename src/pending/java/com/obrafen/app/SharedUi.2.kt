package com.obrafen.app

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun requestVoicePermission(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaType: MutableState<String>,
) {
    // Set before launching so the media type is already in place when the permission result comes
    // back.
    mediaType.value = "voice"
    launcher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
}

private fun requestVideoPermission(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaType: MutableState<String>,
) {
    mediaType.value = "video"
    // Video needs both microphone and camera, so one result map covers the two grants.
    launcher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
}

private fun openSharedMedia(model: AppViewModel, conversation: Conversation) {
    model.openShared(conversation.id)
}

private fun setChatNotifications(model: AppViewModel, conversation: Conversation, enabled: Boolean) {
    // Passes the inverse of enabled.
    model.setChatPref(false, conversation.id, !enabled)
}

private fun setChatVisibility(model: AppViewModel, conversation: Conversation, enabled: Boolean) {
    model.setChatPref(false, conversation.id, hidden = !enabled)
    // Hiding the chat also dismisses contact info and closes the open chat.
    if (!enabled) {
        model.setContactInfo(false)
        model.closeChat()
    }
}

private fun setChatLock(model: AppViewModel, conversation: Conversation, locked: Boolean) {
    model.setChatLocked(false, conversation.id, !locked)
}

private fun reportContact(model: AppViewModel, conversation: Conversation) {
    model.openReport(conversation.username, conversation.displayName)
}

/**
 * Seconds map to the smallest label that covers them: 3,600 shows "24 hours", 100,000 shows "7
 * days", and anything above 604,800 (7 × 86,400) shows "90 days", even past 90 days. Zero or
 * negative also shows "24 hours".
 */
private fun disappearLabel(secs: Int?): String = when {
    secs == null -> "Off"
    secs <= 86_400 -> "24 hours"
    secs <= 604_800 -> "7 days"
    else -> "90 days"
}

@Composable
private fun QuickAction(icon: LcIcon, label: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(72.dp)
            .clip(RoundedCornerShape(14.dp))
            .lcClickable(pressedScale = 0.94f, onClick = onClick)
            .padding(horizontal = 0.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(48.dp).panel(androidx.compose.foundation.shape.CircleShape), contentAlignment = Alignment.Center) {
            SvgIcon(icon, size = 20.dp, tint = Lc.fg)
        }
        Text(label, color = Lc.fg, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(top = 6.dp))
    }
}
