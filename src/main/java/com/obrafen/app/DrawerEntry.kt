/*
 * Bundles an icon, a label, a click action and a badge count that defaults to zero.
 */
package com.obrafen.app

internal class DrawerEntry(
    val icon: LcIcon,
    val label: String,
    val onClick: () -> Unit,
    val badge: Int = 0,
)
