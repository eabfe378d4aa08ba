package com.obrafen.app

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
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
        I18n.set(app, "en")   // the language outlives the test in this process
    }

    /** E1: a first start on an Indonesian phone, whose Locale says "in" as Android's does, shows the Indonesian. */
    @Config(qualifiers = "in")
    @Test fun indonesianPhone() {
        assertEquals("in", java.util.Locale.getDefault().language)
        assertEquals("Masuk", I18n.tr("Sign in"))
        I18n.set(ApplicationProvider.getApplicationContext(), "en")
    }

    private fun assertSame(a: Any, b: Any) = org.junit.Assert.assertSame(a, b)
}

@RunWith(RobolectricTestRunner::class)
class ActivityStartTest {
    init { TestServer.server }

    private val launch = Intent(Intent.ACTION_MAIN).setClassName("com.obrafen.app", "com.obrafen.app.MainActivity")
        .putExtra("open_conversation", 7)

    @get:Rule val rule = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(launch)) { r ->
        var a: MainActivity? = null
        r.scenario.onActivity { a = it }
        a!!
    }

    /** E2, E6: the activity hands the launch extra to the view model and reports the screen going off. */
    @Test fun activityStart() {
        val vm = rule.vm()
        assertEquals(7, vm.pendingOpen)
        rule.activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.until { vm.screenOffCount == 1 }
    }

    /** E3, E5: a notification tap while running opens its conversation; the lock screen's own
     *  confirm page answers the pending check once. */
    @Test fun newIntentAndCredentialResult() {
        rule.activityRule.scenario.onActivity { a ->
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(a, Intent().putExtra("open_conversation", 12))
            var answer: Boolean? = null
            DeviceLock.pendingOld = { answer = it }
            MainActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
                .apply { isAccessible = true }.invoke(a, 4711, android.app.Activity.RESULT_OK, null)
            assertEquals(true, answer)
            assertEquals(null, DeviceLock.pendingOld)
        }
        assertEquals(12, rule.vm().pendingOpen)
    }
}
