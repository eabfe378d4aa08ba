/*
 * Holds one fetched page of wallpapers and whether the server reports more.
 */
package com.obrafen.app

data class WallpaperPage(val items: List<Wallpaper>, val hasMore: Boolean)
