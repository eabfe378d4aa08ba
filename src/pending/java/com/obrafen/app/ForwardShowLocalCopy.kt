package com.obrafen.app

/** Bound reference to showLocal, used when forwarding. */
fun AppViewModel.forwardShowLocalCopy(): (ChatMessage) -> Unit = ::showLocal
