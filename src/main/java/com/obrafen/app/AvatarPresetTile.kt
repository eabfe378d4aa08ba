/*
 * Draws one round, square avatar preset in a lazy grid; tapping it hands that preset to the view
 * model and clears the caller's dialog state.
 */
package com.obrafen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

@Composable
internal fun LazyGridItemScope.AvatarPresetTile(
    index: Int,
    vm: AppViewModel,
    dialog: MutableState<String?>,
) {
    val preset = vm.avatarPresets[index]
    MemImage(
        url = preset.thumbUrl,
        px = 200,
        modifier = Modifier
            .aspectRatio(1f)
            .clip(CircleShape)
            .clickable {
                // The preset goes to the view model before the dialog state is cleared, so both
                // happen on the same tap.
                vm.chooseAvatar(preset)
                dialog.value = null
            },
    )
}
