/*
 * Renders one avatar preset as a square, circle-clipped thumbnail in a lazy grid cell. Tapping it
 * passes the preset to the view model and then sets the shared dialog state to null.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

class AvatarPresetCell(
    private val vm: AppViewModel,
    private val dialog: MutableState<String?>,
) {
    @Composable
    fun LazyGridItemScope.Content(i: Int) {
        val p = vm.avatarPresets[i]
        // The click lambda is remembered per view model and preset, so it is rebuilt only when the
        // preset at this index changes.
        MemImage(
            p.thumbUrl,
            px = 200,
            modifier = Modifier
                .aspectRatio(1f)
                .clip(CircleShape)
                .clickable(onClick = remember(vm, p) { { vm.chooseAvatar(p); dialog.value = null } }),
        )
    }
}
