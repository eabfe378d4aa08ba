/*
 * Shows the settings screen at full size with the backdrop and room for the navigation bar.
 * Settings can close in two ways, a system back press or the tab's own close callback. Both just
 * set the shared open flag to false, so whoever owns that flag hides this content.
 */
package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class AppShellSettingsContent(
    private val settingsOpen: MutableState<Boolean>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Active only while this content is composed, so back presses close settings while it is
        // shown.
        BackHandler(onBack = { settingsOpen.value = false })
        Box(
            modifier = Modifier.fillMaxSize().lcBackdrop().navigationBarsPadding(),
            contentAlignment = Alignment.TopStart
        ) {
            MeTab(vm, onClose = { settingsOpen.value = false })
        }
    }
}
