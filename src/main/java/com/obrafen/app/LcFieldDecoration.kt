/*
 * Draws the frame of a text field around an inner composable: an optional leading icon, a text
 * area that shows the placeholder only while value is empty, and an eye toggle for password
 * fields. The focused flag sets the border, glow and icon colour. The shown flag is flipped by the
 * eye. Both flags come in as MutableState.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 输入框外框：图标 + 文本区(+ 密码眼)，聚焦时边框变色，有图标时外加光晕。
 * @param value 当前文本(空时显示 placeholder)
 */
internal class LcFieldDecoration(
    private val icon: LcIcon?,
    private val shape: Shape,
    private val focused: MutableState<Boolean>,
    private val password: Boolean,
    private val value: String,
    private val placeholder: String,
    private val shown: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // Icon fields turn accent on focus, plain fields turn foreground at 40% alpha, and both
        // use the glass border when unfocused.
        val border = when {
            icon != null -> if (focused.value) Lc.accent else Lc.glassBorder
            else -> if (focused.value) Lc.fg.copy(0.4f) else Lc.glassBorder
        }
        Row(
            Modifier.fillMaxWidth()
                .then(
                    if (icon != null && focused.value) Modifier.drawBehind {
                        drawRoundRect(
                            Lc.accent.copy(0.2f),
                            Offset(-3.dp.toPx(), -3.dp.toPx()),
                            Size(size.width + 6.dp.toPx(), size.height + 6.dp.toPx()),
                            CornerRadius(17.dp.toPx()),
                        )
                    } else Modifier,
                )
                .clip(shape)
                .background(Lc.fieldBg)
                .border(1.dp, border, shape)
                .padding(horizontal = 14.dp, vertical = if (icon != null) 15.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                SvgIcon(icon, tint = if (focused.value) Lc.accent else Lc.muted, size = 20.dp)
                Spacer(Modifier.width(10.dp))
            }
            // Weight 1 gives the text area all the width left by the icon and eye; the placeholder
            // is drawn first, so inner sits on top of it.
            Box(Modifier.weight(1f)) {
                if (value.isEmpty()) Text(placeholder, color = Lc.muted, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                inner()
            }
            // A 28dp box around the 18dp eye gives a larger tap target; eyeOff shows while shown
            // is true.
            if (password) Box(
                Modifier.size(28.dp).lcClickable { shown.value = !shown.value },
                contentAlignment = Alignment.Center,
            ) {
                SvgIcon(if (shown.value) LcIcons.eyeOff else LcIcons.eye, tint = Lc.muted, size = 18.dp)
            }
        }
    }
}
