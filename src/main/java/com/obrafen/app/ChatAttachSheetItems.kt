/*
 * Builds the chat's attach sheet entries. Each one is a SheetItem whose click first hides the
 * sheet by setting attach to false. It then either starts one of the passed-in activity-result
 * launchers, sets another sheet's flag to true, or calls into actions.
 */
package com.obrafen.app

import android.Manifest
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.chatAttachSheetEntries(
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    pickFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    gifEnabled: Boolean,
    group: GroupUi?,
    actions: ChatActions,
    askPlace: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    attach: MutableState<Boolean>,
    stickerSheet: MutableState<Boolean>,
    contactPick: MutableState<Boolean>,
    pollForm: MutableState<Boolean>,
) {
    // The picker is limited to images and videos, and its launcher returns a List<Uri>.
    SheetItem(LcIcons.Image, "Photo or video", {
        attach.value = false
        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    })
    SheetItem(LcIcons.File, "Document", { attach.value = false; pickFile.launch(arrayOf("*/*")) })
    SheetItem(LcIcons.Sticker, "Stickers", { attach.value = false; stickerSheet.value = true })
    // The GIF entry appears only when gifEnabled is true. It hands off to actions.onGif instead of
    // opening a local sheet.
    if (gifEnabled) {
        SheetItem(LcIcons.Gif, "GIF", { attach.value = false; actions.onGif() })
    }
    SheetItem(LcIcons.MapPin, "Location", {
        attach.value = false
        // Both fine and coarse location are requested together, so the result map holds one grant
        // flag for each; the user may grant only coarse.
        askPlace.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        )
    })
    SheetItem(LcIcons.User, "Contact", { attach.value = false; contactPick.value = true })
    // Polls are offered only when group is non-null, that is, in a group chat.
    if (group != null) {
        SheetItem(LcIcons.Poll, "Poll", { attach.value = false; pollForm.value = true })
    }
}
