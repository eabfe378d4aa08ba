/*
 * Read-only holder of a group's name, description, seq and by, with an optional picture.
 */
package com.obrafen.app

class GroupState(
    val name: String, val description: String, val seq: Int, val by: Int,
    val picture: MediaRef? = null
)
