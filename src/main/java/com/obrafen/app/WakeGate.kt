package com.obrafen.app

import kotlinx.coroutines.sync.Mutex

// A caller waits here until the current holder of the mutex releases it.
object WakeGate { val mutex = Mutex(); suspend fun waitIfBusy() { mutex.lock(); mutex.unlock() } }
