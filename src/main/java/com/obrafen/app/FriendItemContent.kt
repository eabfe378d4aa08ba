/*
 * Renders the friend at index i of items as a lazy-list row: a full-width card, a dropdown menu
 * and, when needed, an alert dialog. Two remembered states link these parts. menu is a Boolean
 * that the dropdown reads as its expanded flag and that the long-click handler, card body and menu
 * content all receive. alert is a nullable String key that the menu content and the alert buttons
 * receive, and the dialog is shown whenever that key is non-null.
 */
package com.obrafen.app

import androidx.compose.material3.Card
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class FriendItemContent(
    private val items: List<Friend>,
    private val viewModel: AppViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        val menu = remember { mutableStateOf(false) }
        val alert = remember { mutableStateOf<String?>(null) }
        Box(Modifier) {
            Card(
                modifier = Modifier.fillMaxWidth().combinedClickable(
                    onLongClick = remember { FriendCardLongClick(menu) },
                    onClick = remember(viewModel, f) { FriendCardClick(viewModel, f) },
                ),
            ) {
                FriendCardBody(friend = f, menuExpanded = menu)
            }
            DropdownMenu(expanded = menu.value, onDismissRequest = remember { FriendMenuDismiss(menu) }) {
                FriendMenuContent(
                    viewModel = viewModel,
                    friend = f,
                    menuExpanded = menu,
                    alertKey = alert,
                )
            }
            alert.value?.let { key ->
                LcAlert(
                    onDismissRequest = remember { AlertDismiss(alert) },
                    title = { AlertTitle(key = key, friend = f) },
                    text = { AlertText(key = key) },
                    confirmButton = { AlertConfirm(key = key, viewModel = viewModel, friend = f, alertKey = alert) },
                    dismissButton = { AlertDismissButton(alertKey = alert) },
                )
            }
        }
    }
}
