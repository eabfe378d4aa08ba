/*
 * Holds a navigation entry's icon, label and badge count, which defaults to zero.
 */
package com.obrafen.app

internal class NavItem(val icon: LcIcon, val label: String, val badge: Int = 0)
