package com.obrafen.app

/**
 * Re-fetch the profile after the change so Session gets the new avatar.
 */
suspend fun AppViewModel.chooseAvatar(preset: AvatarPreset) {
    Api.chooseAvatar(preset.id); me = Api.me(); Session.me = me
    // Drop the in-memory image cache so avatar views load the new image.
    MemoryImages.clear()
}
