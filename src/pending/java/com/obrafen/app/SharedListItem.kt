/*
 * Renders the link at a given index as a full-width rounded card, one Text per line in a Column.
 * Tapping the card runs a LinkClick built from the lazy item scope, the UriHandler and the link.
 * remember keeps that handler across recompositions and rebuilds it only when one of those three
 * changes.
 */
package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one link card: host, URL and day.
 */
class SharedListItem(val items: List<LinkItem>, val uri: UriHandler) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index lies outside items, so the list must pass only indices below items.size.
        val l = items[index]
        // Clip comes before background so the fill follows the rounded corners. Clickable comes
        // before padding so the whole card, padding included, takes taps.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Lc.raised)
                .clickable(onClick = remember(scope, uri, l) { LinkClick(scope, uri, l) })
                .padding(14.dp)
        ) {
            Text(
                text = l.host,
                color = Lc.fg,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp
            )
            // Long URLs stop at two lines and end in an ellipsis.
            Text(
                text = l.url,
                color = Lc.blue,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontSize = 13.sp
            )
            // The 2dp top padding separates the day, formatted from the timestamp, from the URL
            // above.
            Text(
                modifier = Modifier.padding(top = 2.dp),
                text = dayOf(l.ts),
                color = Lc.muted,
                fontSize = 12.sp
            )
        }
    }
}
