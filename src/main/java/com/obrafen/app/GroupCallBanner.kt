/*
 * Pairs the banner's text with the onJoin callback it invokes.
 */
package com.obrafen.app

class GroupCallBanner(val text: String, val onJoin: () -> Unit)
