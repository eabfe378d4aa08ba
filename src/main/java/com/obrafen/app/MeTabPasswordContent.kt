/*
 * Lays out a password-change form: three masked fields write each keystroke straight into
 * MutableState strings the caller owns, so reading and submitting them happens outside this
 * function. Below the fields it reflects view-model state, with a spinner row while profileBusy is
 * true and the profileError text when one is set. It has no submit action of its own.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun MeTabPasswordContent(
    pwKeys: KeyboardOptions,
    vm: AppViewModel,
    curPw: MutableState<String>,
    newPw: MutableState<String>,
    againPw: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Other devices you are signed in on are signed out. Your chats stay.",
            color = DIM,
            fontSize = 13.sp,
        )
        // All three fields share the caller's pwKeys, so they get the same keyboard options.
        LcField(
            curPw.value,
            { curPw.value = it },
            label = "Current password",
            isPassword = true,
            keyboardOptions = pwKeys,
        )
        LcField(
            newPw.value,
            { newPw.value = it },
            label = "New password (8+ characters)",
            isPassword = true,
            keyboardOptions = pwKeys,
        )
        LcField(
            againPw.value,
            { againPw.value = it },
            label = "New password again",
            isPassword = true,
            keyboardOptions = pwKeys,
        )
        // The busy row and the error line are checked separately, so both show when profileBusy is
        // true and profileError is non-null.
        if (vm.profileBusy) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                LcSpinner(size = 16.dp)
                Text(
                    "Working…",
                    color = DIM,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
        // When profileError is null, nothing is drawn here.
        vm.profileError?.let { Text(it, color = Lc.danger, fontSize = 13.sp) }
    }
}
