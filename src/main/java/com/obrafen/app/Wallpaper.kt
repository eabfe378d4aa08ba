/*
 * Immutable value holding one wallpaper's id, title, category and image URLs.
 */
package com.obrafen.app

data class Wallpaper(val id: Int, val title: String, val imageUrl: String, val thumbUrl: String, val category: String)
