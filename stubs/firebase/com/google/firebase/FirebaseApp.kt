// Stand-in for the Firebase SDK (push service), which cannot run here: it keeps the apps that
// were initialised in memory, with only the members the app calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic @Synchronized
        fun getApps(context: Context): List<FirebaseApp> = apps.toList()

        @JvmStatic @Synchronized
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp {
            check(apps.isEmpty()) { "FirebaseApp [DEFAULT] already exists" }
            return FirebaseApp(options).also { apps += it }
        }

        @JvmStatic @Synchronized
        fun getInstance(): FirebaseApp = apps.firstOrNull()
            ?: throw IllegalStateException("Default FirebaseApp is not initialized")
    }
}
