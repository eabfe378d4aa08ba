package com.obrafen.app

import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import java.io.InputStream

/** Compressed payload of [size] bytes. [stream] hands an independent reader
 * positioned at the start of the payload so callers can read it incrementally. */
class Compressed(private val pfd: ParcelFileDescriptor, val size: Long, private val file: java.io.File? = null) : AutoCloseable {
    fun stream(): InputStream {
        // A dup shares the file offset with pfd, so rewinding here starts the returned reader at
        // the payload's beginning.
        Os.lseek(pfd.fileDescriptor, 0, OsConstants.SEEK_SET)
        return ParcelFileDescriptor.AutoCloseInputStream(pfd.dup())
    }
    /**
     * Errors while closing are swallowed.
     */
    override fun close() { runCatching { pfd.close() }; file?.delete() }
}
