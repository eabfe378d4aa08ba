package com.obrafen.app

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Formats in the device's time zone as day, short month and year.
 */
fun dayOf(ts: Long): String {
  val zoned = java.time.Instant.ofEpochMilli(ts).atZone(java.time.ZoneId.systemDefault())
  return zoned.format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy"))
}

/**
 * Formats in the device's time zone as full month name and year.
 */
private fun monthOf(ts: Long): String {
  val zoned = java.time.Instant.ofEpochMilli(ts).atZone(java.time.ZoneId.systemDefault())
  return zoned.format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy"))
}

@Composable
fun ContactInfoScreen(vm: AppViewModel) {
  // With no open conversation the screen renders nothing.
  val c = vm.openConversation ?: return
  val ctx = androidx.compose.ui.platform.LocalContext.current
  BackHandler { vm.setContactInfo(false) }

  // Preferences are keyed by "c" plus the conversation id, e.g. "c42".
  val pref = vm.chatPrefs["c${c.id}"]
  // A missing preference or a zero timestamp both mean not pinned; the same rule applies to
  // archived below.
  val pinned = (pref?.pinnedAt ?: 0L) > 0
  val archived = (pref?.archivedAt ?: 0L) > 0
  val locked = vm.isChatLocked(false, c.id)
  // Deleted messages are left out even if they were starred, so the count and the list agree.
  val starred = vm.chatMessages.filter { it.starred && !it.deleted }
  // The friend entry for this peer, if they are a friend.
  val friend = vm.friends.firstOrNull { it.id == c.otherUserId }
  // Holds which alert is shown; null means none.
  var dialog by remember { mutableStateOf<String?>(null) }

  // A call only starts once the microphone permission is granted.
  val callPermission = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) { result ->
    val allowed = result[Manifest.permission.RECORD_AUDIO] == true
    // If the microphone is refused, no call starts and the screen stays open.
    if (allowed) {
      vm.setContactInfo(false)
      // The call kind is read back from dialog when the permission result arrives, so dialog must
      // be set before launch; "voice" and "video" have no alert branch below, so nothing is drawn
      // for them.
      vm.callPeer(dialog == "video")
      dialog = null
    }
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .lcBackdrop()
      .statusBarsPadding()
      .navigationBarsPadding(),
  ) {
    ScreenTitle(title = "Contact info", onBack = { vm.setContactInfo(false) })

    // Weight makes the scrolling part fill the height left under the title.
    Column(
      modifier = Modifier
        .weight(1f)
        .verticalScroll(rememberScrollState())
        .padding(bottom = 24.dp),
    ) {
      // ── Head ────────────────────────────────────────
      Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // A tap opens the story menu when the peer has stories, otherwise the photo.
        Box(
          modifier = Modifier
            .clip(CircleShape)
            .border(3.dp, Lc.neon, CircleShape)
            .padding(5.dp)
            .clip(CircleShape)
            .lcClickable {
              val target = PhotoTarget(
                name = c.displayName,
                url = c.avatarUrl,
                token = null,
                ownerId = 0,
                chatPeerId = c.otherUserId,
              )
              // With no stories the photo opens directly; otherwise a menu offers the choice.
              if (vm.storiesOf(c.otherUserId).isEmpty()) vm.setPhotoShow(target)
              else vm.setPhotoMenu(target)
            },
        ) { Avatar(c.avatarUrl, c.displayName, size = 104.dp, online = c.online) }

        RawText(c.displayName, modifier = Modifier.padding(top = 14.dp),
             color = Lc.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("@${c.username}", color = Lc.muted, fontSize = 14.sp)

        // Quick actions.
        Row(
          modifier = Modifier.padding(top = 16.dp),
          horizontalArrangement = Arrangement.spacedBy(14.dp),
          verticalAlignment = Alignment.Top,
        ) {
          QuickAction(LcIcons.phone, "Voice call") {
            // Set before launch so the result callback sees a voice call.
            dialog = "voice"
            callPermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
          }
          QuickAction(LcIcons.video, "Video call") {
            dialog = "video"
            // The video request also asks for the camera, but only the microphone grant decides
            // whether the call starts.
            callPermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
          }
          QuickAction(LcIcons.search, "Search") {
            vm.setSearchRequest(true)
            vm.setContactInfo(false)
          }
          QuickAction(LcIcons.copy, "Copy name") {
            // The copied text includes the leading "@", matching what the toast reports.
            ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
              .let { it as android.content.ClipboardManager }
              .setPrimaryClip(android.content.ClipData.newPlainText("username", "@${c.username}"))
            android.widget.Toast.makeText(ctx, "@${c.username} copied",
              android.widget.Toast.LENGTH_SHORT).show()
          }
        }
      }

      // ── This chat ───────────────────────────────────
      Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        SectionLabel("This chat")

        InfoRow(LcIcons.image, "Media, links and docs") { openMediaAndDocs(vm, c) }

        // A null value hides the count when nothing is starred.
        val starLabel = if (starred.isEmpty()) null else starred.size.toString()
        InfoRow(LcIcons.star, "Starred messages", value = starLabel) { dialog = "starred" }

        val timerLabel = disappearLabel(c.disappearAfter)
        InfoRow(LcIcons.clock, "Disappearing messages", value = timerLabel) { dialog = "timer" }

        InfoRow(LcIcons.pin,
                if (pinned) "Unpin chat" else "Pin chat") { togglePinned(vm, c, pinned) }

        InfoRow(LcIcons.archive, if (archived) "Unarchive chat" else "Archive chat") {
          toggleArchived(vm, c, archived)
        }

        InfoRow(LcIcons.lock, if (locked) "Unlock chat" else "Lock chat") {
          toggleLocked(vm, c, locked)
        }
        
        // Export Chat
        InfoRow(LcIcons.forward, "Export chat") { vm.exportChat() }

        SectionLabel("Privacy", modifier = Modifier.padding(top = 10.dp))

        InfoRow(LcIcons.shield, "Safety number") {
          vm.setContactInfo(false)
          vm.showSafetyNumber()
        }

        InfoRow(LcIcons.trash, "Clear chat on this phone", tint = Lc.danger) {
          dialog = "clear"
        }

        // The row only exists when the peer is a friend, so the unfriend alert normally has a
        // friend to remove.
        if (friend != null) {
          InfoRow(LcIcons.user, "Remove from friends", tint = Lc.danger) {
            dialog = "unfriend"
          }
        }

        // ── Danger zone ─────────────────────────────────
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top,
        ) {
          // Equal weights split the row into two halves for Report and Block.
          Box(modifier = Modifier.weight(1f)) {
            InfoRow(LcIcons.flag, "Report", tint = Lc.danger) { reportChat(vm, c) }
          }
          Box(modifier = Modifier.weight(1f)) {
            InfoRow(LcIcons.close, "Block", tint = Lc.danger) { dialog = "block" }
          }
        }
      }
    }
  }

  // Only one alert shows at a time; every exit resets dialog to null.
  when (dialog) {
    "clear" -> LcAlert(
      onDismiss = { dialog = null },
      title = { Text("Clear this chat?") },
      body = { Text("Removes every message on this phone. They stay on the server until both of you delete them.") },
      confirm = {
        TextButton(onClick = { dialog = null; vm.clearChat(c.id); vm.setContactInfo(false) }) {
          Text("CLEAR", color = Lc.danger)
        }
      },
      dismiss = {
        TextButton(onClick = { dialog = null }) { Text("CANCEL", color = Lc.muted) }
      },
    )
    "block" -> LcAlert(
      onDismiss = { dialog = null },
      title = { Text("Block ${c.displayName}?") },
      body = { Text("They can't message you, and the chat disappears from your list.") },
      confirm = {
        TextButton(onClick = { dialog = null; vm.setContactInfo(false); vm.blockThisPerson() }) {
          Text("BLOCK", color = Lc.danger)
        }
      },
      dismiss = {
        TextButton(onClick = { dialog = null }) { Text("CANCEL", color = Lc.muted) }
      },
    )
    "unfriend" -> LcAlert(
      onDismiss = { dialog = null },
      title = { Text("Remove ${c.displayName}?") },
      body = { Text("You'll need a new friend request to chat again.") },
      confirm = {
        TextButton(onClick = {
          dialog = null
          friend?.let { vm.removeFriend(it) }
          vm.setContactInfo(false)
          vm.closeChat()
        }) { Text("REMOVE", color = Lc.danger) }
      },
      dismiss = {
        TextButton(onClick = { dialog = null }) { Text("CANCEL", color = Lc.muted) }
      },
    )
    "starred" -> LcAlert(
      onDismiss = { dialog = null },
      title = { Text("Starred messages") },
      body = {
        Column {
          if (starred.isEmpty()) {
            Text("Nothing starred yet. Hold a message and choose Star.", color = Lc.muted)
          }
          // Shows at most the last 30 entries, in reverse list order: with 50 starred, entries 50
          // down to 21 appear.
          for (m in starred.takeLast(30).reversed()) {
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                  // The alert and this screen close before the jump, so the chat is visible when
                  // it scrolls to the message.
                  dialog = null
                  vm.setContactInfo(false)
                  vm.jumpToMessage(m)
                }
                .padding(vertical = 8.dp),
            ) {
              // Messages sent by the current user are labelled "You"; all others use the peer's
              // name.
              Text("${if (m.from == vm.me?.id) "You" else c.displayName}  ·  " +
                   dayOf(m.ts), color = Lc.blue, fontSize = 12.sp)
              RawText(m.preview(), color = Lc.fg, fontSize = 14.sp,
                   maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
          }
        }
      },
      dismiss = {
        TextButton(onClick = { dialog = null }) { Text("CLOSE", color = Lc.accent) }
      },
    )
    "timer" -> LcAlert(
      onDismiss = { dialog = null },
      title = { Text("Disappearing messages") },
      body = {
        Column {
          Text(
            "New messages in this chat vanish after the time you pick.",
            color = Lc.muted, fontSize = 13.sp,
            modifier = Modifier.padding(bottom = 8.dp),
          )
          // Durations are in seconds: 24 h is 86,400, 7 days is 604,800, 90 days is 7,776,000, all
          // well within Int. "Off" passes null.
          for ((label, seconds) in listOf(
            "Off" to null,
            "24 hours" to 24 * 3600,
            "7 days" to 7 * 24 * 3600,
            "90 days" to 90 * 24 * 3600,
          )) {
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { vm.setDisappearing(seconds); dialog = null }
                .padding(vertical = 12.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(label, modifier = Modifier.weight(1f),
                   color = Lc.fg, fontSize = 15.sp)
              // The check mark follows the conversation's current value, and "Off" is marked when
              // that value is null.
              if (c.disappearAfter == seconds || (seconds == null && c.disappearAfter == null)) {
                SvgIcon(LcIcons.check, color = Lc.accent, size = 18.dp)
              }
            }
          }
        }
      },
      dismiss = {
        TextButton(onClick = { dialog = null }) { Text("CANCEL", color = Lc.muted) }
      },
    )
  }
}
