/*
 * Holds a GIF entry's string id, its w and h values, and its thumb and file strings.
 */
package com.obrafen.app

class GifItem(val id: String, val w: Int, val h: Int, val thumb: String, val file: String)
