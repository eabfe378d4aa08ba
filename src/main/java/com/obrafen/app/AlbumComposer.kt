/*
 * Shows a full-screen black page for sending a batch of media drafts: a header with the count and
 * a cancel pill, a strip of previews, a caption field, and a row with an HD toggle and a send
 * button. Caption and HD flag are local Compose state. Nothing leaves this screen until Send is
 * tapped, which passes both to onSend.
 */
package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Album composer: previews the selected photos and videos, takes one caption
// and an optional HD toggle, then hands both to onSend.
@Composable
fun AlbumComposer(
    items: List<MediaDraft>,
    onCancel: () -> Unit,
    onSend: (caption: String, hd: Boolean) -> Unit,
) {
    // Keyed on items, so a list that is not equal to the previous one resets the caption to empty.
    var caption by remember(items) { mutableStateOf("") }
    // Also keyed on items, so a new list turns HD back off.
    var hd by remember(items) { mutableStateOf(false) }
    // While this screen is shown, system back goes to onCancel, the same as the Cancel pill.
    BackHandler { onCancel() }
    // The inset paddings come before the 16dp padding, so an open keyboard shrinks the column and
    // keeps the caption and send row above it.
    Column(
        Modifier.fillMaxSize().background(Color.Black)
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The weight gives the text all spare width, which pushes the Cancel pill to the right
            // edge.
            Text("${items.size} photos and videos", Modifier.weight(1f), color = Color.White, fontSize = 18.sp)
            SmallPill("Cancel", { onCancel() })
        }
        // Horizontally scrollable previews; videos get a play badge.
        LazyRow(
            Modifier.weight(1f).fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each tile is 260dp tall at a 0.75 ratio, so 195dp wide.
            items(items) { item ->
                Box(
                    Modifier.height(260.dp).aspectRatio(0.75f).clip(RoundedCornerShape(12.dp)).background(Lc.raised),
                    contentAlignment = Alignment.Center,
                ) {
                    // A draft without a preview shows only the raised background.
                    item.preview?.let {
                        // Crop fills the whole tile and trims whatever falls outside the 3:4
                        // frame.
                        Image(it.asImageBitmap(), null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    if (item.isVideo) {
                        // Drawn after the image, so the badge sits centred on top of it.
                        SvgIcon(LcIcons.play, Modifier, 32.dp, Color.White)
                    }
                }
            }
        }
        LcField(caption, { caption = it }, Modifier.fillMaxWidth(), "Add a caption")
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val hdState = if (hd) "HD on" else "HD off"
            SmallPill(hdState, { hd = !hd })
            // The caption is passed exactly as typed, so it may be empty.
            PrimaryButton("Send ${items.size}", { onSend(caption, hd) }, Modifier.weight(1f))
        }
    }
}
