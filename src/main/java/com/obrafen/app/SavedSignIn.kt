package com.obrafen.app

/** The sign-in that "Normal" mode keeps on the phone, under noBackupFilesDir/saved-signin. */
object SavedSignIn {
    const val DIR = "saved-signin"

    /** Whether a data-dir relative path belongs to the saved sign-in. */
    fun isSavedFile(rel: String): Boolean = rel.startsWith("no_backup/$DIR/")
}
