/*
 * Shows a chat's shared items in three tabs: a three-column media grid, a list of links and a list
 * of documents, all read from the SharedItems value passed in. The selected tab is local state
 * keyed on that value, so a new SharedItems picks a fresh starting tab. Tapping a tab only changes
 * that state. Back gestures and the title's back action both call closeShared, and item taps open
 * the image viewer, a file through openNoteFile, or a URL through the platform URI handler.
 */
package com.obrafen.app

import androidx.compose.material3.Text

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SharedScreen(vm: AppViewModel, items: SharedItems) {
    // Intercepts the system back gesture while this screen is composed, so it closes the shared
    // view through the view model.
    BackHandler { vm.closeShared() }
    // 0 = Media, 1 = Links, 2 = Docs
    var tab by remember(items) { mutableIntStateOf(if (items.media.isEmpty()) if (items.docs.isNotEmpty()) 2 else if (items.links.isNotEmpty()) 1 else 0 else 0) }
    val uri = LocalUriHandler.current
    Column(Modifier.fillMaxSize().background(Lc.bg).statusBarsPadding().navigationBarsPadding()) {
        ScreenTitle("Media, links and docs", { vm.closeShared() })
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The list index doubles as the tab number tested by the when below, so reordering
            // these pairs would change which content each chip opens. The count appears only when
            // it is positive, e.g. "Links  3" but plain "Docs" for zero.
            listOf(Pair("Media", items.media.size), Pair("Links", items.links.size), Pair("Docs", items.docs.size)).forEachIndexed { i, p ->
                val on = tab == i
                Box(Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(if (on) Lc.accent else Lc.raised)
                    .clickable { tab = i }.padding(vertical = 11.dp), contentAlignment = Alignment.Center) {
                    Text(if (p.second > 0) "${p.first}  ${p.second}" else p.first, color = if (on) Lc.onAccent else Lc.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The else branch handles tab 2, and it would also catch any other value.
        when (tab) {
            0 -> if (items.media.isEmpty()) Empty("No photos or videos in this chat yet.")
                else LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize().padding(horizontal = 2.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    // Keying by mid keeps each cell's identity across list changes; mid values
                    // must be distinct, because lazy layouts reject duplicate keys.
                    items(items.media, key = { it.mid }) { m ->
                        Box(Modifier.padding(1.dp).aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(Lc.raised)
                            .clickable { if (m.media?.isImage() == true) vm.openImageViewer(m) else vm.openNoteFile(m.mid, openFile = true) },
                            contentAlignment = Alignment.Center) {
                            // A thumbnail is drawn only when the media has a thumbUrl. Otherwise
                            // an emoji stands in: the picture icon for images, and the film icon
                            // for anything else, including a null media.
                            m.media?.takeIf { it.thumbUrl != null }?.let { SealedThumb(it, Modifier.fillMaxSize()) } ?: Text(if (m.media?.isImage() == true) "🖼" else "🎬", fontSize = 30.sp)
                        }
                    }
                }
            1 -> if (items.links.isEmpty()) Empty("No links in this chat yet.")
                else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The link rows have no key, so rows are tracked by their position in the
                    // list.
                    items(items.links) { m ->
                        val url = m.url
                        // runCatching swallows any exception from openUri, such as when no app can
                        // handle the URL, so a bad link does not crash the screen.
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Lc.raised)
                            .clickable { runCatching { uri.openUri(url) } }.padding(12.dp)) {
                            Text(m.host, color = Lc.fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            Text(m.text, color = Lc.fg, fontSize = 14.sp)
                            Text(dayOf(m.ts), color = Lc.muted, fontSize = 12.sp)
                        }
                    }
                }
            else -> if (items.docs.isEmpty()) Empty("No documents in this chat yet.")
                else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Documents open through the same openNoteFile call that the grid uses for
                    // media that is not an image.
                    items(items.docs, key = { it.mid }) { m ->
                        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Lc.raised)
                            .clickable { vm.openNoteFile(m.mid, openFile = true) }.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("📄", fontSize = 22.sp)
                            Column(Modifier.weight(1f)) {
                                // The label falls back to "document" when either the media or its
                                // name is null.
                                Text(m.media?.name ?: "document", color = Lc.fg, fontWeight = FontWeight.Bold,
                                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                                // A missing media size is passed to sizeText as 0 bytes rather
                                // than hiding the size.
                                Text("${sizeText(m.media?.size ?: 0L)}  •  ${dayOf(m.ts)}", color = Lc.muted, fontSize = 12.sp)
                            }
                        }
                    }
                }
        }
    }
}
