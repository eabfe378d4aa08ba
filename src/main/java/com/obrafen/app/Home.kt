package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The app's first screen. The wallpapers are the face of the app; the
 * community is reached through the drawer, a group invite, or a hidden
 * tap sequence on the wallpapers that opens the sealed area.
 */
@Composable
fun HomeRoot(vm: AppViewModel) {
    // Only this flag survives recreation. The menu and tap sequence start fresh.
    var inCommunity by rememberSaveable { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    var step by remember { mutableStateOf(0) }
    var lastHeart by remember { mutableStateOf(0L) }

    // Keyed on the counter, so this runs once per screen-off. The initial 0 is skipped, and an
    // active call keeps the community open. A null calls counts as idle.
    LaunchedEffect(vm.screenOffCount) {       // screen off → back to the face
        if (vm.screenOffCount > 0 &&
            (vm.calls?.state ?: CallState.Idle) == CallState.Idle) {
            if (vm.privateArea) vm.leaveArea()
            inCommunity = false
        }
    }

    // The wallpapers are the app: load at startup.
    val wp: WallpapersViewModel = viewModel()
    LaunchedEffect(Unit) {
        if (wp.items.isEmpty()) wp.preload { _, _ -> }
        wp.refreshFavourites()
    }

    // A group invite arrives wherever you are — total teleportation.
    LaunchedEffect(vm.inviteTick) {
        // The > 0 check stops the first composition from jumping into the area.
        if (vm.inviteTick > 0) { vm.enterArea(sealed = false); inCommunity = true }
    }

    // Two quick kind-1 taps on item 3 arm the sequence; then items 0, 1
    // and 2 in order open the sealed area.
    fun secret(tap: Int, item: Int): Boolean {
        val now = System.currentTimeMillis()
        if (tap == 1) {
            // A second kind-1 tap on item 3 within 700 ms of the first arms the sequence. Clearing
            // lastHeart means a third quick tap starts a new pair rather than re-arming.
            if (item == 3 && lastHeart != 0L && now - lastHeart < 700) {
                step = 1; lastHeart = 0L            // armed
            } else { lastHeart = if (item == 3) now else 0L; step = 0 }
            return false
        }
        // While armed, step - 1 is the item expected next: step 1 expects 0, step 2 expects 1,
        // step 3 expects 2. The fourth step opens the sealed area.
        if (step >= 1 && item == step - 1) {
            step = step + 1
            if (step == 4) {
                step = 0
                vm.enterArea(sealed = true)
                inCommunity = true
            }
            return true
        }
        // Any out-of-order tap, armed or not, drops the whole sequence.
        step = 0
        return false
    }

    BackHandler(enabled = menu) { menu = false }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (inCommunity) {
            BackHandler(enabled = vm.openConversation == null) {
                inCommunity = false; vm.leaveArea()
            }
            AppShell(vm)
        } else {
            WallpapersTab(vm = wp, isSignedIn = true, onNeedSignIn = {},
                onBack = { menu = true }, headerRes = 0, secret = ::secret)

            // The hamburger: Favorites and Community.
            LcDrawer(open = menu, onDismiss = { menu = false },
                header = { Text("Menu") }) {
                DrawerItem(LcIcons.heart, "Favorites", {
                    menu = false; wp.showFavourites()
                })
                DrawerItem(LcIcons.send, "Community", {
                    menu = false; vm.enterArea(sealed = false); inCommunity = true
                })
            }
        }
    }
}
