package com.obrafen.app

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * What the photo menu and the full-screen photo act on: a person's avatar ([url], [chatPeerId]) or a
 * group's picture ([pic]). [canEdit] offers changing or removing it; [kind] 2 is a group picture.
 */
class PhotoTarget(
    val title: String,
    val url: String? = null,
    val pic: MediaRef? = null,
    val kind: Int = 0,
    val ownerId: Int = 0,
    val canEdit: Boolean = false,
    val token: String? = null,
    val chatPeerId: Int = 0,
) {
    /** The person's form: [name] is the title. */
    constructor(name: String, url: String?, token: String?, ownerId: Int, chatPeerId: Int) :
        this(name, url, null, 0, ownerId, false, token, chatPeerId)
}

/** The photo shown whole over everything, and the menu that offers it or the person's statuses. */
@Composable
fun PhotoOverlays(vm: AppViewModel) {
    vm.photoShow?.let { t ->
        BackHandler { vm.setPhotoShow(null) }
        Box(Modifier.fillMaxSize().background(Color.Black).lcClickable { vm.setPhotoShow(null) }, contentAlignment = Alignment.Center) {
            if (t.kind == 2) GroupAvatar(t.title, 300.dp, t.pic) else Avatar(t.url, t.title, 300.dp)
        }
    }
    // A group's photo, picked from the gallery, for those who may edit the group.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) vm.changeGroupPicture(uri) }
    vm.photoMenu?.let { t ->
        LcSheet(onClose = { vm.setPhotoMenu(null) }) {
            if (t.kind != 2 || t.pic != null) SheetItem(LcIcons.image, "View photo", { vm.setPhotoMenu(null); vm.setPhotoShow(t) })
            if (t.chatPeerId != 0) SheetItem(LcIcons.eye, "View status", { vm.setPhotoMenu(null); vm.openStories(t.chatPeerId) })
            if (t.kind == 2 && t.canEdit) {
                SheetItem(LcIcons.image, "Choose a photo from the gallery", {
                    vm.setPhotoMenu(null); pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                })
                if (t.pic != null) SheetItem(LcIcons.trash, "Remove photo", { vm.setPhotoMenu(null); vm.changeGroupPicture(null) }, Lc.danger)
            }
        }
    }
}
