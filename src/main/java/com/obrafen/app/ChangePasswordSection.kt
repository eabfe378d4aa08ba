/*
 * Lays out the change-password form: three masked fields bound to text states the caller owns,
 * then a progress row while the view model reports it is busy, then its error message if one is
 * set. The fields only write into those states, and nothing here submits or checks them, so that
 * falls to whoever reads cur, newPw and again.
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

class ChangePasswordSection(
    private val pwKeys: KeyboardOptions,
    private val vm: AppViewModel,
    private val cur: MutableState<String>,
    private val newPw: MutableState<String>,
    private val again: MutableState<String>,
) {
    @Composable
    fun Content() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Other devices you are signed in on are signed out. Your chats stay.", color = DIM, fontSize = 13.sp)
        // All three fields share pwKeys, so their keyboard options are set once by the caller.
        LcField(cur.value, { cur.value = it }, label = "Current password", password = true, keyboardOptions = pwKeys)
        LcField(newPw.value, { newPw.value = it }, label = "New password (8+ characters)", password = true, keyboardOptions = pwKeys)
        LcField(again.value, { again.value = it }, label = "New password again", password = true, keyboardOptions = pwKeys)
        if (vm.profileBusy) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LcSpinner(size = 16.dp)
                Text("Working…", color = DIM, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
            }
        }
        // A null error shows nothing, and the error line can appear together with the spinner row.
        vm.profileError?.let {
            Text(it, color = Lc.danger, fontSize = 13.sp)
        }
    }
    }
}
