/*
 * Shows the invite dialog's confirm text as a Text in a row scope.
 */
package com.obrafen.app

import androidx.compose.material3.Text

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
fun RowScope.InviteConfirmText(dialog: AppViewModel.InviteDialog) {
  Text(dialog.confirm)
}
