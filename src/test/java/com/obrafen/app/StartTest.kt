package com.obrafen.app

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartTest {
    init { TestServer.server }

    /** E1: the application starts push and the saved language, and clears temporary files. */
    @Test fun applicationStart() {
        val app = ApplicationProvider.getApplicationContext<ObrafenApp>()
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        val video = File(app.cacheDir, "lc-video-1.mp4").apply { writeText("x") }
        val keep = File(app.cacheDir, "other.bin").apply { writeText("x") }
        val outbox = File(app.noBackupFilesDir, "outbox/1.json").apply { parentFile!!.mkdirs(); writeText("x") }
        app.getSharedPreferences("lc_lang", Context.MODE_PRIVATE).edit().putString("code", "es").commit()
        app.onCreate()
        assertFalse(video.exists()); assertFalse(outbox.exists()); assertTrue(keep.exists())
        assertEquals("es", I18n.code)
        assertSame(app, ObrafenApp.instance)
    }

    /** E2, E6: the activity hands the launch extra to the view model and reports the screen going off. */
    @Test fun activityStart() {
        val launch = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra("open_conversation", 7)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        assertEquals(7, vm.pendingOpen)
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        assertEquals(1, vm.screenOffCount)
    }

    private fun assertSame(a: Any, b: Any) = org.junit.Assert.assertSame(a, b)
}
