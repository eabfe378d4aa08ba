/*
 * Draws the layers that open over a 1:1 chat, each present only while its field on the view model
 * is non-null: a single-media draft, an album draft, the shared items of one conversation, the
 * full-screen viewer and the forward picker. A layer goes away when its field is set back to null,
 * either directly in a callback here or through a view-model close method. MediaViewer loads a
 * still picture into remembered state from a launched effect, while a video goes straight to
 * SealedVideoPlayer.
 */
package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** What opens over a 1:1 chat for media: the composer, the viewer, "Media, links and docs", forwarding. */
@Composable
fun MediaScreens(vm: AppViewModel) {
    // The size label is rebuilt from the hd flag, so turning HD on in the composer appends the
    // marker to the same size text. Cancelling clears mediaDraft. Sending hands caption, HD,
    // view-once and drawn strokes to sendDraft.
    vm.mediaDraft?.let { d ->
        MediaComposer(d, { hd -> sizeText(d.size) + if (hd) "  ·  HD" else "" }, { vm.mediaDraft = null },
            { caption, hd, once, strokes -> vm.sendDraft(caption, hd, once, strokes) })
    }
    vm.albumDraft?.let { AlbumComposer(it, { vm.albumDraft = null }, vm::sendAlbum) }
    // The shared items are filtered to conversation c and recomputed only when the chatMessages
    // list object changes.
    vm.sharedConv?.let { c -> SharedScreen(vm, remember(vm.chatMessages) { SharedItems.from(vm.chatMessages.filter { it.convId == c }) }) }
    vm.viewing?.let { MediaViewer(vm, it) }
    // Only the first message of the forwarding list goes to the picker, and dismissing clears the
    // whole list.
    vm.forwarding?.firstOrNull()?.let { ForwardPicker(vm, it) { vm.forwarding = null } }
}

/** A photo or video full screen, with Save; a view-once one burns when it closes. */
@Composable
fun MediaViewer(vm: AppViewModel, m: ChatMessage) {
    // A message without media draws nothing and registers no back handler.
    val media = m.media ?: return
    BackHandler(onBack = vm::closeViewer)
    // Keyed by media, so another message starts from null, which shows the black screen until its
    // bitmap arrives.
    val bmp = remember(media) { mutableStateOf<ImageBitmap?>(null) }
    // Only pictures load a bitmap. The effect restarts when media changes and is cancelled when
    // the viewer leaves composition.
    if (!media.isVideo()) LaunchedEffect(media) { loadMediaViewerBitmap(media, bmp) }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (media.isVideo()) SealedVideoPlayer(media, Modifier.fillMaxSize())
        else bmp.value?.let { Image(it, m.text.ifBlank { media.name }, Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        // statusBarsPadding keeps the close button below the status bar over the black backdrop.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconCircle(LcIcons.close, vm::closeViewer, Modifier.semantics { contentDescription = I18n.tr("Close") }, size = 40.dp, iconSize = 18.dp)
            Spacer(Modifier.weight(1f))
            // Save is left out for view-once messages.
            if (!m.viewOnce) TextButton({ vm.saveViewing() }) { Text(I18n.tr("Save"), color = Color.White) }
            Spacer(Modifier.width(4.dp))
        }
    }
}
