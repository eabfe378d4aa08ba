/*
 * Shared Compose pieces: date formatters, the contact-info screen for the open conversation, small
 * row and button widgets, and animated loading indicators. ContactInfoScreen reads conversation,
 * preference, message and friend state from AppViewModel and sends every action back through
 * view-model calls. A single remembered `dialog` string picks which alert is open. It also holds
 * which kind of call is waiting on the permission result. InfoRow, QuickAction and Throb are
 * stateless apart from their own animations and are composed wherever a settings-style row, round
 * action button or spinner is needed.
 */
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
import androidx.compose.material3.Text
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
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableState
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp

/**
 * Formats an epoch-millisecond timestamp in the device's current time zone and default locale: day
 * without a leading zero, short month name, four-digit year.
 */
fun dayOf(ts: Long): String {
  val zoned = java.time.Instant.ofEpochMilli(ts).atZone(java.time.ZoneId.systemDefault())
  return zoned.format(java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy"))
}

/**
 * Same conversion as dayOf, but keeps only the full month name and year, so all timestamps in one
 * month give the same string.
 */
private fun monthOf(ts: Long): String {
  val zoned = java.time.Instant.ofEpochMilli(ts).atZone(java.time.ZoneId.systemDefault())
  return zoned.format(java.time.format.DateTimeFormatter.ofPattern("MMMM yyyy"))
}

@Composable
fun ContactInfoScreen(vm: AppViewModel) {
  // With no open conversation the screen renders nothing. No back handler or permission launcher
  // is registered in that case.
  val c = vm.openConversation ?: return
  val ctx = androidx.compose.ui.platform.LocalContext.current
  // Back only closes this panel. The conversation stays open underneath.
  BackHandler { vm.setContactInfo(false) }

  // Per-chat preferences are keyed by "c" plus the conversation id, so id 42 looks up "c42".
  val pref = vm.chatPrefs["c${c.id}"]
  // A missing preference entry or a zero timestamp both count as not pinned. The same rule applies
  // to archived on the next line.
  val pinned = (pref?.pinnedAt ?: 0L) > 0
  val archived = (pref?.archivedAt ?: 0L) > 0
  val locked = vm.isChatLocked(false, c.id)
  // Deleted messages are left out even when starred. This list feeds both the row's count and the
  // starred dialog.
  val starred = vm.chatMessages.filter { it.starred && !it.deleted }
  // The friend entry for this peer, if they are a friend.
  val friend = vm.friends.firstOrNull { it.id == c.otherUserId }
  // Holds "clear", "block", "unfriend", "starred" or "timer" to open the matching alert below. It
  // holds "voice" or "video" while a call permission request is pending, and null when nothing is
  // open.
  var dialog by remember { mutableStateOf<String?>(null) }

  // A call only starts once the microphone permission is granted.
  val callPermission = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions(),
  ) { result ->
    val allowed = result[Manifest.permission.RECORD_AUDIO] == true
    // Only the microphone result gates the call, even for video, where the camera is also
    // requested. If the request is refused, `dialog` keeps "voice" or "video", which no alert
    // branch renders, so nothing appears.
    if (allowed) {
      vm.setContactInfo(false)
      // Reads `dialog` to choose video, which is why the quick actions set it before launching the
      // request.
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

    // weight(1f) gives the scrolling body all the height left under the title, so the title stays
    // fixed while the body scrolls.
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
              // Built from the conversation's own name and avatar. The peer's user id is passed as
              // chatPeerId.
              val target = PhotoTarget(
                name = c.displayName,
                url = c.avatarUrl,
                token = null,
                ownerId = 0,
                chatPeerId = c.otherUserId,
              )
              // With no stories the photo viewer opens directly. Otherwise a menu is shown so the
              // user can choose between photo and stories.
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
            dialog = "voice"
            // Voice asks only for the microphone, and video additionally asks for the camera. Both
            // share the same result callback above.
            callPermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
          }
          QuickAction(LcIcons.video, "Video call") {
            dialog = "video"
            callPermission.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
          }
          QuickAction(LcIcons.search, "Search") {
            vm.setSearchRequest(true)
            vm.setContactInfo(false)
          }
          QuickAction(LcIcons.copy, "Copy name") {
            // Copies the handle with its "@" prefix under the clip label "username", then confirms
            // with a short toast.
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

        // A null value hides the count, so an empty list shows no number and three starred
        // messages show "3".
        val starLabel = if (starred.isEmpty()) null else starred.size.toString()
        InfoRow(LcIcons.star, "Starred messages", value = starLabel) { dialog = "starred" }

        // The label is derived from the stored seconds by bucketing, so it always reads as one of
        // the four timer choices.
        val timerLabel = disappearLabel(c.disappearAfter)
        InfoRow(LcIcons.clock, "Disappearing messages", value = timerLabel) { dialog = "timer" }

        InfoRow(LcIcons.pin,
                if (pinned) "Unpin chat" else "Pin chat") { togglePinned(vm, c, pinned) }

        InfoRow(LcIcons.archive, if (archived) "Unarchive chat" else "Archive chat") {
          toggleArchived(vm, c, archived)
        }

        // The lock state is toggled through setChatLocked, while pin and archive go through
        // changeChatPref. All three pass the same leading false argument.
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

        // The unfriend row appears only when the peer is in the friend list, so the unfriend alert
        // always has a friend to remove.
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
          // Equal weights split the row into two halves, so Report and Block sit side by side at
          // the same width.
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

  // Only one alert shows at a time. The "voice" and "video" values and null match no branch, so no
  // alert is drawn for them. Each confirm action resets `dialog` first, and the destructive ones
  // also close this panel.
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
          // The hint line appears alone when nothing is starred, and the loop below then draws no
          // items.
          if (starred.isEmpty()) {
            Text("Nothing starred yet. Hold a message and choose Star.", color = Lc.muted)
          }
          // Takes the last 30 entries of the filtered list and shows them last-first. With 45
          // starred messages, entries 16 to 45 are shown, starting from 45.
          for (m in starred.takeLast(30).reversed()) {
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable {
                  // Closes the alert and the panel before jumping, so the chat is visible when it
                  // scrolls to the message.
                  dialog = null
                  vm.setContactInfo(false)
                  vm.jumpToMessage(m)
                }
                .padding(vertical = 8.dp),
            ) {
              // If the current user is unknown, no message matches, and every entry is labelled
              // with the peer's name.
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
          // Durations in seconds: 86,400 for 24 hours, 604,800 for 7 days and 7,776,000 for 90
          // days. Off is null.
          for ((label, seconds) in listOf(
            "Off" to null,
            "24 hours" to 24 * 3600,
            "7 days" to 7 * 24 * 3600,
            "90 days" to 90 * 24 * 3600,
          )) {
            // A tap stores the chosen seconds, or null for Off, and closes the dialog straight
            // away.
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
              // The check mark appears only on an exact match with the stored value. A stored
              // value outside the list, such as 3,600, gets no mark here even though
              // disappearLabel shows it as "24 hours".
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

private fun requestVoicePermission(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaType: MutableState<String>,
) {
    // The media type is set before launching so the result callback can tell which call was asked
    // for.
    mediaType.value = "voice"
    launcher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
}

private fun requestVideoPermission(
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaType: MutableState<String>,
) {
    mediaType.value = "video"
    launcher.launch(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))
}

/**
 * Opens the shared media view for this conversation by its id.
 */
private fun openMediaAndDocs(model: AppViewModel, conversation: Conversation) {
    model.openShared(conversation.id)
}

private fun togglePinned(model: AppViewModel, conversation: Conversation, pinned: Boolean) {
    // Writes the opposite of the current state. The displayed state comes from the pinnedAt
    // timestamp read in the screen.
    model.changeChatPref(false, conversation.id, pinned = !pinned)
}

private fun toggleArchived(model: AppViewModel, conversation: Conversation, archived: Boolean) {
    model.changeChatPref(false, conversation.id, archived = !archived)
}

private fun toggleLocked(model: AppViewModel, conversation: Conversation, locked: Boolean) {
    model.setChatLocked(false, conversation.id, !locked)
}

private fun reportChat(model: AppViewModel, conversation: Conversation) {
    model.openReport(conversation.username, conversation.displayName)
}

/**
 * Buckets any stored duration up to the nearest choice. For example, 3,600 gives "24 hours",
 * 86,401 gives "7 days" and anything above 604,800 gives "90 days".
 */
private fun disappearLabel(secs: Int?): String = when {
    secs == null -> "Off"
    secs <= 86_400 -> "24 hours"
    secs <= 604_800 -> "7 days"
    else -> "90 days"
}

@Composable
private fun QuickAction(icon: LcIcon, label: String, onClick: () -> Unit) {
    // The fixed 72dp width keeps all quick actions the same size whatever their label length.
    // Labels are held to one line.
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

/**
 * Maps each LcSpacing case to Compose padding. A new LcSpacing case needs a branch here.
 */
fun Modifier.lcPadding(spacing: LcSpacing): Modifier = when (spacing) {
    is LcSpacing.All -> this.padding(spacing.dp)
    is LcSpacing.Symmetric -> this.padding(horizontal = spacing.horizontal, vertical = spacing.vertical)
}

@Composable
fun Throb(kind: ThrobKind = ThrobKind.Spinner, sizeOverride: Dp? = null) {
    // Both animations run for every kind, but angle drives only the spinner and alpha only the
    // pulsing circle.
    val t = rememberInfiniteTransition(label = "throb")
    // The angle goes from 0 to 360 over 900ms at constant speed and restarts, so the spinner turns
    // once every 0.9 seconds.
    val angle by t.animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "s")
    // Alpha goes from 0.35 to 1 over 600ms and then runs back, so one full pulse takes 1.2
    // seconds.
    val alpha by t.animateFloat(0.35f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "p")
    when (kind) {
        ThrobKind.Spinner -> {
            val s = sizeOverride ?: 18.dp
            // A rotating 180° open arc.
            val accent = Lc.accent
            Canvas(Modifier.size(s).rotate(angle)) {
                // The arc's box is inset by half the stroke width so the stroke stays inside the
                // canvas. At 18dp with a 2dp stroke, the arc box is 16dp, offset by 1dp.
                val sw = 2.dp.toPx()
                // The arc starts at the top (270°) and sweeps half a circle clockwise. The whole
                // canvas is then rotated by angle.
                drawArc(
                    color = accent,
                    startAngle = 270f,
                    sweepAngle = 180f,
                    useCenter = false,
                    topLeft = Offset(sw / 2, sw / 2),
                    size = Size(size.width - sw, size.height - sw),
                    style = Stroke(width = sw, cap = StrokeCap.Round),
                )
            }
        }
        ThrobKind.Dots -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each dot has its own transition with the same keyframes. Its alpha rises to 1 by
            // 150ms, falls back to 0.25 by 300ms and holds until 1000ms. The delay of i × 120ms
            // staggers the dots at 0, 120 and 240ms.
            repeat(3) { i ->
                val d by rememberInfiniteTransition(label = "d").animateFloat(
                    0.25f, 1f,
                    infiniteRepeatable(keyframes {
                        durationMillis = 1000
                        0.25f at 0
                        1f at 150
                        0.25f at 300
                        0.25f at 1000
                        delayMillis = i * 120
                    } as DurationBasedAnimationSpec<Float>), label = "dot")
                Box(Modifier.size(5.dp).clip(CircleShape).background(Lc.fg.copy(alpha = d)))
            }
        }
        ThrobKind.Line -> {
            val s = sizeOverride ?: 72.dp
            // Line is drawn as a circle of the given size, 72dp by default, whose accent colour
            // pulses with alpha.
            Box(Modifier.size(s).clip(CircleShape).background(Lc.accent.copy(alpha = alpha)))
        }
    }
}

@Composable
fun InfoRow(icon: LcIcon, label: String, value: String? = null, color: Color = Lc.fg, chevron: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().panel(RoundedCornerShape(14.dp)).lcClickable(scale = 0.985f, onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is tinted with the row colour, so danger rows get a matching icon.
        SvgIcon(icon, size = 22.dp, tint = if (color == Lc.fg) Lc.fg else color)
        Text(label, Modifier.weight(1f).padding(horizontal = 14.dp), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The value text is shown only when non-null. It sits in muted colour just before the
        // chevron.
        if (value != null) Text(value, Modifier.padding(end = 8.dp), color = Lc.muted, fontSize = 14.sp)
        // The chevron is the back icon turned half a circle so it points forward. It can be turned
        // off with chevron = false.
        if (chevron) SvgIcon(LcIcons.back, modifier = Modifier.graphicsLayerRotate180(), size = 16.dp, tint = Lc.muted)
    }
}

/** [InfoRow] for callers that name the colour `tint`. */
@Composable
fun InfoRow(icon: LcIcon, label: String, value: String? = null, tint: Color, onClick: () -> Unit) =
    InfoRow(icon, label, value, color = tint, onClick = onClick)

// Turns the "back" icon into a forward chevron.
private fun Modifier.graphicsLayerRotate180(): Modifier = this.then(Modifier.graphicsLayer { rotationZ = 180f })

// Muted message shown at the top center of an otherwise empty screen.
@Composable
internal fun Empty(s: String) {
    // The outer 40dp padding plus the text's own 40dp top padding place the message 80dp below the
    // top of the box.
    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.TopCenter) {
        Text(s, Modifier.padding(top = 40.dp), color = Lc.muted, fontSize = 15.sp)
    }
}
