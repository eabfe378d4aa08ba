/*
 * Renders the special message kinds of a chat: a centered system line for disappearing-message
 * timer changes, cards for location, contact and poll payloads, link previews in a bubble and
 * above the composer, and a dialog for writing a poll. Each card takes a JSON string, parses it
 * once per distinct string with remember, and draws nothing when the string is missing or does not
 * parse. User actions leave through callbacks: poll votes go out as a sorted list of option
 * indices, contact taps as a username, and new polls as question, options and multi flag. Map and
 * link taps open a URI directly.
 */
package com.obrafen.app

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Línea de sistema: cambio del temporizador de mensajes temporales. */
@Composable
fun SystemLine(m: ChatMessage, from: Int, name: String) {
    // The timer is read from the text after "disappear:", so "disappear:604800" gives 604800. A
    // missing prefix or a non-numeric tail yields 0, which is shown as turning the timer off.
    val t = m.text.substringAfter("disappear:", "").toIntOrNull() ?: 0
    // Compares the message sender with from, so the caller passes the current user's id, and name
    // is the other party's display name.
    val who = if (m.from == from) "You" else name
    val label = if (t == 0) "$who turned off disappearing messages."
    else "$who turned on disappearing messages. New messages will disappear after ${timerLabel(t)}."
    androidx.compose.foundation.layout.Box(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        Row(
            Modifier.clip(RoundedCornerShape(14.dp)).background(Lc.btnBg)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            SvgIcon(LcIcons.clock, tint = Lc.muted, size = 14.dp)
            Text(
                label,
                Modifier.padding(start = 8.dp),
                color = Lc.muted, fontSize = 12.5.sp,
            )
        }
    }
}

/**
 * Maps a timer in seconds to its label, so 86400 becomes "24 hours". Null and every other value
 * fall through to "Off".
 */
fun timerLabel(seconds: Int?) = when (seconds) {
    86400 -> "24 hours"; 604800 -> "7 days"; 7776000 -> "90 days"
    else -> "Off"
}

/** Tarjetas ricas: ubicación, contacto, encuesta. */
@Composable
fun RichCard(
    m: ChatMessage, isMine: Boolean, myId: Int,
    onVote: (List<Int>) -> Unit, onMessage: (String) -> Unit,
) {
    // Nothing is drawn for messages without a rich payload.
    val rich = m.rich ?: return
    // Parsing is cached per payload string. Malformed JSON is caught and the card is skipped
    // rather than thrown.
    val data = remember(rich) { runCatching { JSONObject(rich) }.getOrNull() } ?: return
    // Text colors follow bubble ownership. Muted text and the tile background are the same color
    // at 60% and 10% alpha.
    val fg = if (isMine) Lc.bubbleMineText else Lc.fg
    val muted = fg.copy(alpha = 0.6f)
    val tile = fg.copy(alpha = 0.1f)
    // optString returns an empty string for a missing key, so a payload with no type or an unknown
    // type renders nothing.
    when (data.optString("type")) {
        "location" -> {
            val uriHandler = LocalUriHandler.current
            // The same coordinates feed both the map link and the label, which prints five
            // decimals, so 1.5 shows as 1.50000.
            val lat = data.optDouble("lat"); val lng = data.optDouble("lng")
            Row(
                Modifier.widthIn(min = 220.dp).clip(RoundedCornerShape(12.dp)).background(tile)
                    .clickable { uriHandler.openUri(Rich.mapUrl(lat, lng)) },
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(72.dp).background(
                        androidx.compose.ui.graphics.Brush.radialGradient(
                            listOf(androidx.compose.ui.graphics.Color(0xFF3AA57A), androidx.compose.ui.graphics.Color(0xFF1F6E51))
                        )
                    ),
                    contentAlignment = androidx.compose.ui.Alignment.Center,
                ) { SvgIcon(LcIcons.mapPin, tint = Lc.fg, size = 30.dp) }
                Column(Modifier.padding(horizontal = 12.dp)) {
                    Text("Location", color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text("%.5f, %.5f".format(lat, lng), color = muted, fontSize = 12.sp)
                    Text("Open in maps", color = muted, fontSize = 11.sp)
                }
            }
        }
        "contact" -> Row(
            Modifier.widthIn(min = 220.dp).clip(RoundedCornerShape(12.dp)).background(tile).padding(10.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            // Avatar gets null as its first argument along with the display name.
            Avatar(null, data.optString("displayName"), 40.dp)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                Text(
                    data.optString("displayName"), color = fg, fontSize = 14.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text("@${data.optString("username")}", color = muted, fontSize = 12.sp)
            }
            Text(
                "Message",
                Modifier
                    .clip(RoundedCornerShape(16.dp)).background(Lc.blue)
                    .lcClickable { onMessage(data.optString("username")) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = Lc.fg, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            )
        }
        "poll" -> {
            // The poll definition is parsed again from the same payload by Rich.pollOf. When that
            // yields null, the card is not drawn.
            val p = Rich.pollOf(rich) ?: return
            // total counts voters, the keys of votes, not selections. In a multi-choice poll one
            // voter counts once here but may add to several options.
            val total = m.votes.size
            // Holds the current user's selections, which are empty when they have not voted.
            val mine: List<Int> = m.votes[myId] ?: emptyList()
            Column(
                Modifier.widthIn(min = 230.dp).clip(RoundedCornerShape(12.dp)).background(tile).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(p.question, color = fg, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    (if (p.multi) "Select one or more" else "Select one") + " · $total ${if (total == 1) "vote" else "votes"}",
                    color = muted, fontSize = 11.5.sp,
                )
                p.options.forEachIndexed { i, opt ->
                    val count = m.votes.values.count { it.contains(i) }
                    val picked = mine.contains(i)
                    // Gives the share of voters who chose this option, so 2 of 3 voters gives
                    // about 0.67. With no votes it is 0, which avoids dividing by zero.
                    val pct = if (total == 0) 0f else count.toFloat() / total
                    Box(
                        Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .border(1.dp, if (picked) Lc.blue else Lc.border, RoundedCornerShape(10.dp))
                            .lcClickable(true, 0.98f) {
                                // The new selection is built from the current one. In multi-choice
                                // mode, index i is toggled, so [0,2] plus 1 becomes [0,2,1]. In
                                // single-choice mode, the selection becomes [i], or is cleared
                                // when i was already picked.
                                val next = when {
                                    p.multi -> if (picked) mine - i else mine + i
                                    else -> if (picked) emptyList() else listOf(i)
                                }
                                // Sorting makes the sent list independent of tap order, so [0,2,1]
                                // is sent as [0,1,2].
                                onVote(next.sorted())
                            },
                    ) {
                        Box(
                            Modifier.align(androidx.compose.ui.Alignment.BottomStart)
                                .fillMaxWidth(pct.coerceIn(0f, 1f)).height(3.dp)
                                .background(Lc.blue),
                        )
                        Row(Modifier.padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                            // Marcador radio/checkbox
                            val shape = if (p.multi) RoundedCornerShape(4.dp) else CircleShape
                            Box(
                                Modifier.size(16.dp).clip(shape)
                                    .border(2.dp, if (picked) Lc.blue else muted, shape)
                                    .background(if (picked) Lc.blue else androidx.compose.ui.graphics.Color.Transparent),
                            )
                            Text(opt, Modifier.weight(1f).padding(horizontal = 10.dp), color = fg, fontSize = 13.5.sp)
                            // Shows the raw voter count for the option, not a percentage.
                            Text("$count", color = muted, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Previsualización de enlace. */
@Composable
fun LinkPreviewCard(previewJson: String, isMine: Boolean) {
    // Skips the card when the JSON does not parse. Missing fields read as empty strings through
    // optString rather than failing.
    val d = remember(previewJson) { runCatching { JSONObject(previewJson) }.getOrNull() } ?: return
    val uriHandler = LocalUriHandler.current
    val fg = if (isMine) Lc.bubbleMineText else Lc.fg
    val muted = fg.copy(alpha = 0.6f)
    val thumb: ImageBitmap? = remember(previewJson) {
        // Only inline data URLs become thumbnails. Any other image value, or bytes that fail to
        // decode, leave thumb null and the row shows text only. The result is cached per
        // previewJson, so decoding runs once.
        d.optString("image").takeIf { it.startsWith("data:image") }?.let {
            runCatching {
                // Everything after "base64," is decoded.
                val b = Base64.decode(it.substringAfter("base64,"), Base64.DEFAULT)
                android.graphics.BitmapFactory.decodeByteArray(b, 0, b.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    Row(
        Modifier.padding(top = 6.dp).widthIn(min = 220.dp)
            .clip(RoundedCornerShape(12.dp)).background(fg.copy(alpha = 0.1f))
            .clickable { uriHandler.openUri(d.optString("url")) },
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        if (thumb != null) Image(thumb, null, Modifier.size(72.dp), contentScale = ContentScale.Crop)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(
                d.optString("title").ifBlank { d.optString("site") },
                color = fg, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The description row is omitted when blank.
            if (d.optString("description").isNotBlank()) {
                Text(d.optString("description"), color = muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Text(d.optString("site"), color = muted, fontSize = 11.sp)
        }
    }
}

/** Tarjeta de previsualización de enlace, con botón para quitarla. */
@Composable
fun PreviewChip(previewJson: String, onRemove: () -> Unit) {
    // Uses the same parse-or-skip rule as the card above. The chip is drawn on the surface color,
    // with a remove button that calls onRemove.
    val d = remember(previewJson) { runCatching { JSONObject(previewJson) }.getOrNull() } ?: return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp)).background(Lc.surface)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .appearUp(0, 6f),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                d.optString("title").ifBlank { d.optString("site") },
                color = Lc.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(d.optString("site"), color = Lc.muted, fontSize = 11.5.sp)
        }
        IconCircle(
            LcIcons.close, onRemove, size = 30.dp, iconSize = 14.dp,
            bg = Color.Transparent, tint = Lc.muted,
        )
    }
}

@Composable
fun PollForm(onClose: () -> Unit, onSend: (String, List<String>, Boolean) -> Unit) {
    var question by remember { mutableStateOf("") }
    // Starts with two empty options, the minimum the form accepts.
    val options = remember { mutableStateListOf("", "") }
    var multi by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    LcAlert(
        onDismiss = onClose,
        title = {},
        body = {
            Column(
                Modifier.verticalScrollCompat(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every edit caps the question at 200 characters and each option at 100.
                LcField(question, { question = it.take(200) }, placeholder = "Ask a question")
                options.forEachIndexed { i, o ->
                    LcField(o, { options[i] = it.take(100) }, placeholder = "Option ${i + 1}")
                }
                // The add link is hidden once there are eight options, so the form holds at most
                // eight.
                if (options.size < 8) {
                    Text(
                        "+ Add an option", Modifier.clickable { options.add("") }.padding(vertical = 4.dp),
                        color = Lc.blue, fontSize = 14.sp,
                    )
                }
                // The whole row toggles multi, not just the checkbox.
                Row(
                    Modifier.fillMaxWidth().clickable { multi = !multi }.padding(vertical = 4.dp),
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                ) {
                    Checkbox(multi, { multi = it })
                    Text("Allow more than one answer", color = Lc.fg, fontSize = 14.sp)
                }
                err?.let { Text(it, color = Lc.danger, fontSize = 13.sp) }
            }
        },
        confirm = {
            TextButton(
                onClick = {
                    val opts = options.map { it.trim() }.filter { it.isNotEmpty() }
                    when {
                        // Checks run in order and show only the first failure. The question is
                        // trimmed when sent.
                        question.isBlank() -> err = "Write the question"
                        opts.size < 2 -> err = "Give at least two options"
                        // Duplicates are compared case-insensitively, so "Yes" and "yes" reduce to
                        // a set of one and fail the check.
                        opts.map { it.lowercase() }.toSet().size != opts.size -> err = "Each option must be different"
                        else -> onSend(question.trim(), opts, multi)
                    }
                },
            ) { Text("Send") }
        },
        dismiss = { TextButton(onClose) { Text("Cancel") } },
    )
}

/**
 * Caps the dialog body at 420dp before adding scrolling, so a long form scrolls within the dialog.
 * The scroll state is remembered across recompositions.
 */
@Composable
private fun Modifier.verticalScrollCompat() =
    this.then(Modifier.heightIn(max = 420.dp)).then(Modifier.verticalScroll(rememberScrollState()))
