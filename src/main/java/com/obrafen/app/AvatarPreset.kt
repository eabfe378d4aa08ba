/*
 * Immutable value holding an avatar preset's id, thumbnail URL and optional title.
 */
package com.obrafen.app

data class AvatarPreset(val id: Int, val thumbUrl: String, val title: String?)
