/*
 * Renders the sticker picker inside a sheet column: a horizontally scrolling strip of pack names,
 * then the selected pack's stickers in rows of four. The selected pack is held in the caller's
 * stickerPack state, so tapping a name only changes that index and recomposition redraws the grid.
 * Tapping a sticker closes the sheet, sends it through ChatActions with any pending reply target,
 * and clears that target.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.StickerSheetContent(stickerPack: MutableState<Int>, actions: ChatActions, stickerSheet: MutableState<Boolean>, replyTo: MutableState<ChatMessage?>) {
    // The stored index is clamped to the pack list, so a stale index of 5 with three packs shows
    // pack 2.
    val sp = Stickers.packs[stickerPack.value.coerceIn(0, Stickers.packs.lastIndex)]
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start, modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        Stickers.packs.forEachIndexed { i, p ->
            Text(p.name, color = if (p == sp) Lc.fg else Lc.muted, fontSize = 14.sp, fontWeight = if (p == sp) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { stickerPack.value = i }.padding(horizontal = 10.dp, vertical = 10.dp))
        }
    }
    // chunked(4) splits, for example, 10 stickers into rows of 4, 4 and 2.
    sp.stickers.chunked(4).forEach { row ->
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            row.forEach { st ->
                Box(Modifier.size(78.dp).clickable {
                    stickerSheet.value = false
                    // The reply's mid is read before replyTo is cleared, so the sticker is sent as
                    // a reply to that message.
                    actions.onSticker(st.pack, st.id, replyTo.value?.mid); replyTo.value = null
                }, contentAlignment = Alignment.Center) { StickerImage(st, 70.dp) }
            }
            // Fill short rows so the stickers keep their grid positions
            repeat(4 - row.size) { Spacer(Modifier.size(78.dp)) }
        }
    }
    Spacer(Modifier.size(16.dp))
}
