package com.obrafen.app

/** Counts of what is stored on this device. */
class StorageReport(val stored: Int, val pushFiles: Int, val savedSignIn: Int = 0)
