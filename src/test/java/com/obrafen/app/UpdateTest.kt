/*
 * Drives the Me tab's settings screen through Compose on Robolectric, against the shared
 * TestServer, whose release field decides what "Check for update" finds. FreshApplication (rule
 * order 0) runs before the Compose rule that launches MainActivity (order 1). The see and tap
 * helpers poll for text and scroll the last list when the text is off screen. The @After resets
 * the server release and the install permission so the next test starts from the current build
 * with no permission.
 */
package com.obrafen.app

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.obrafen.stub.AppRelease
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** J130 and E15: the Me tab's version row checks, downloads and installs an update. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = TestServer.server

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @After fun noUpdate() {
        server.release = AppRelease.CURRENT
        // The shadow package manager keeps this flag between tests, so it must be cleared here.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)   // kept across tests otherwise
    }

    /**
     * A getter rather than a stored value, so the activity's view model is read only after the
     * Compose rule has started the activity.
     */
    private val app get() = rule.vm().application
    private val installer get() = app.packageManager.packageInstaller

    private fun openSettings() {
        // Relies on the first clickable node on screen leading to a clickable "Settings".
        rule.onAllNodes(hasClickAction())[0].performClick()
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        // "Change photo" is taken as the sign that the settings screen is showing.
        rule.waitForText("Change photo")
    }
    private fun see(text: String) = try { rule.until {
        // Passes when any node contains the text, or when scrolling the last scrollable list to
        // such a node succeeds; a failed scroll counts as false, so the polling goes on.
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { rule.onAllNodes(hasScrollToIndexAction()).onLast().performScrollToNode(hasText(text, substring = true)) }.isSuccess
    } } catch (e: Throwable) { throw AssertionError("no \"$text\"; status ${rule.vm().updateStatus}, progress ${rule.vm().updateProgress}", e) }
    private fun tap(text: String) {
        see(text)
        // Unlike see, this needs an exact, clickable match and takes the last one; a node outside
        // any scroll container makes performScrollTo fail, which is ignored before the click.
        rule.onAllNodes(hasText(text) and hasClickAction()).onLast().run { runCatching { performScrollTo() }; performClick() }
    }

    /** The server's own build is no update; a newer one shows, is downloaded whole and goes to Android's installer. */
    @Test fun newerReleaseDownloadsAndInstalls() {
        rule.signIn("upkeep")
        openSettings()
        tap("Check for update")
        // The server still offers the current build, so the first check reports no update.
        see("This is the newest version.")

        val release = AppRelease("0.97", 150, "Faster chats")
        server.release = release
        tap("Check for update")
        see("Version 0.97 is available: Faster chats")

        // Android asks once to let Obrafen install apps.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without the install permission, tapping Update opens the unknown-sources settings screen
        // instead of downloading.
        tap("Update to 0.97")
        see("Allow Obrafen to install apps")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

        tap("Update to 0.97")
        see("Ready: confirm the update on the screen Android shows.")
        // single() also checks that exactly one install session was opened.
        val session = installer.mySessions.single()
        assertEquals("com.obrafen.app", session.appPackageName)
        // The file name holds the first 16 characters of the release's sha256, and its bytes must
        // equal the whole release.
        val apk = File(app.noBackupFilesDir, "update/u-${release.sha256.take(16)}.apk")
        assertArrayEquals(release.bytes, apk.readBytes())

        // E15: the installer's answer reaches InstallResultReceiver: a confirm screen opens, or why it failed shows.
        // (Robolectric's session answers at once, with no status; these stand for Android's.)
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        // nextStartedActivity takes each started intent off the queue (the settings one went at
        // the earlier assert), so this polls until the confirm intent is started.
        rule.until { shadowOf(app).nextStartedActivity?.action == confirm.action }
        app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"))
        see("Android did not install it: INSTALL_FAILED_UPDATE_INCOMPATIBLE")
    }

    /** A download whose sha256 is not the published one is deleted and never installed. */
    @Test fun badChecksumIsRefused() {
        rule.signIn("upcheck")
        server.release = AppRelease("0.98", 151, sha256 = "0".repeat(64))
        // Granted before the tap, so Update goes straight to the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        openSettings()
        tap("Check for update")
        tap("Update to 0.98")
        see("does not match the published checksum")
        assertTrue(installer.mySessions.isEmpty())
        // listFiles gives null when the folder was never made, so both a missing and an empty
        // folder pass.
        assertTrue(File(app.noBackupFilesDir, "update").listFiles().isNullOrEmpty())
    }
}
