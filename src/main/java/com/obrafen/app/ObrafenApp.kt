package com.obrafen.app

import android.app.Application
import java.io.File

/** Application entry: initialises push and i18n and clears temporary files. */
class ObrafenApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Push.init(this)
        I18n.init(this)

        // Delete cached video files and the outbox.
        cacheDir.listFiles()?.filter { it.name.startsWith("lc-video-") }?.forEach { it.delete() }
        // listFiles() returns null when the folder is missing, so nothing is deleted then.
        File(noBackupFilesDir, "outbox").listFiles()?.forEach { it.delete() }
    }
    /**
     * Reading instance before onCreate throws UninitializedPropertyAccessException.
     */
    companion object { lateinit var instance: ObrafenApp; private set }
}
