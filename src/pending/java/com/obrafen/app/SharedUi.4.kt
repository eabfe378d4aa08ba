package com.obrafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Muted message shown at the top center of an otherwise empty screen.
@Composable
private fun Empty(s: String) {
    // Filling the screen lets TopCenter center the message horizontally whatever the parent's
    // width.
    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.TopCenter) {
        // This stacks on the Box's 40dp padding, placing the text 80dp below the top.
        Text(s, Modifier.padding(top = 40.dp), color = Lc.muted, fontSize = 15.sp)
    }
}
