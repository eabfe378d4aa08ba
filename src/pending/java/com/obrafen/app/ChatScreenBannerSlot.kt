package com.obrafen.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Decoration for the message input: the reply/edit banner sits above the
 * text field and expands in or shrinks out while a banner target is set.
 * A "Message" placeholder shows while the text is empty.
 */
@Composable
fun ChatInputDecoration(
    inner: @Composable () -> Unit,
    bannerTarget: ChatMessage?,
    lastBanner: Array<ChatMessage?>,
    myId: Int,
    editing: MutableState<ChatMessage?>,
    title: String,
    replyTo: MutableState<ChatMessage?>,
    text: MutableState<String>,
) {
    // Clip comes before background so the fill follows the rounded corners, giving banner and
    // field one shared rounded surface.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Lc.raised)
    ) {
        // On exit the fade (140 ms) ends before the shrink (180 ms). Enter uses a spring on height
        // instead of a fixed duration.
        AnimatedVisibility(
            visible = bannerTarget != null,
            enter = expandVertically(spring(stiffness = 400f)) + fadeIn(tween(200)),
            exit = shrinkVertically(tween(180)) + fadeOut(tween(140)),
        ) {
            // Content keeps showing the last banner while the exit animation runs.
            ChatBanner(lastBanner, myId, editing, title, replyTo, text)
        }
        // The 44 dp minimum keeps the input row from collapsing while the field is empty.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp, vertical = 9.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is drawn first, so inner() paints over it. It disappears once any
            // text exists.
            if (text.value.isEmpty()) {
                Text("Message", color = Lc.muted, fontSize = 16.sp)
            }
            inner()
        }
    }
}
