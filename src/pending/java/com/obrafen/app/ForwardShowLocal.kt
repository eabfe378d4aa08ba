package com.obrafen.app

/** Bound reference to showLocal, used when forwarding. */
fun AppViewModel.forwardShowLocal(): (ChatMessage) -> Unit = ::showLocal
