package com.obrafen.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.startapp.sdk.ads.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.Dispatchers
import java.io.File

/** The wallpaper face (J3–J10), driven from MainActivity against the stub server. */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FaceTest {
    private val server = TestServer.server

    // Effects run on the main looper, as in the app, not on the test dispatcher.
    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    private val wp get() = ViewModelProvider(rule.activity)[WallpapersViewModel::class.java]

    @Before fun face() { rule.waitForText("WALLPAPER OF THE DAY", 60_000) }

    /** Small buttons inside the top [dp] of the screen, in drawing order: the header's menu and
     *  search, then (over them) the preview's back, share and heart. */
    private fun topButtons(dp: Int = 120): List<SemanticsNodeInteraction> {
        val limit = dp * rule.activity.resources.displayMetrics.density
        val all = rule.onAllNodes(hasClickAction())
        return all.fetchSemanticsNodes().indices.map { all[it] }
            .filter { it.fetchSemanticsNode().boundsInRoot.let { b: Rect -> b.bottom <= limit && b.width < limit } }
    }

    /** J3: the first page with the wallpaper of the day; scrolling down loads the next page. */
    @Test fun browse() {
        rule.until(20_000) { wp.items.size == 24 }
        assertEquals(server.let { com.obrafen.stub.WallpaperData.featured().id }, wp.featured!!.id)
        rule.grid().performScrollToIndex(wp.items.size)
        rule.until(20_000) { wp.items.size == 32 }
        assertEquals(32, wp.items.map { it.id }.toSet().size)
        // A thumb_url sent as JSON null falls back to the picture itself.
        assertEquals("$WP_BASE/img/wp/1.jpg", parseWallpaper(org.json.JSONObject("{\"id\":1,\"image_url\":\"/img/wp/1.jpg\",\"thumb_url\":null}")).thumbUrl)
    }

    /** J4: Trending, then one category. */
    @Test fun filter() {
        rule.onNodeWithText("Trending").performClick()
        rule.until(20_000) { wp.trending && wp.items.size == 24 }
        val scores = wp.items.map { (it.id * 37) % 101 }
        assertEquals(scores.sortedDescending(), scores)
        rule.onNodeWithText("Space").performClick()
        rule.until(20_000) { wp.category == "Space" && wp.items.isNotEmpty() && !wp.loading }
        assertEquals(8, wp.items.size)
        assertTrue(wp.items.all { it.category == "Space" })
    }

    /** J5: the header's search finds by title; a search with no result shows nothing. */
    @Test fun search() {
        topButtons()[1].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("City 3")
        rule.until(20_000) { wp.query == "City 3" && !wp.loading && wp.items.size == 1 }
        assertEquals("City 3", wp.items.single().title)
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.until(20_000) { wp.query == "City 3zzz" && !wp.loading }
        assertTrue(wp.items.isEmpty())
        assertEquals(null, wp.error)
    }

    /** J6: the preview saves the picture into the gallery. */
    @Test fun previewAndSave() {
        val media = Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        rule.onNodeWithText("WALLPAPER OF THE DAY").performClick()
        rule.onNodeWithText("Save to gallery").performClick()
        rule.until(20_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saved to gallery", ShadowToast.getTextOfLatestToast())
        val saved = media.files.single()
        assertEquals("vividora-${wp.open!!.id}.jpg", saved.first)
        assertTrue(saved.second.readBytes().size > 100)
    }

    /** J7: the preview shares the wallpaper's link. */
    @Test fun share() {
        rule.onNodeWithText("WALLPAPER OF THE DAY").performClick()
        rule.waitForIdle()
        topButtons().takeLast(3)[1].performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${server.url}/w/${wp.open!!.id}", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    /** J8: a favourite from the preview shows in the Favorites view from the menu. */
    @Test fun favourites() {
        rule.onNodeWithText("WALLPAPER OF THE DAY").performClick()
        rule.waitForIdle()
        val id = wp.open!!.id
        topButtons().last().performClick()
        rule.until(10_000) { id in wp.favIds }
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.until(10_000) { wp.open == null }
        topButtons().first().performClick()
        rule.onNodeWithText("Favorites").performClick()
        rule.until(20_000) { wp.favouritesOnly && !wp.loading && wp.items.isNotEmpty() }
        assertEquals(listOf(id), wp.items.map { it.id })
    }

    /** J9: the bottom banner and a native card after the first six tiles. */
    @Test fun ads() {
        rule.until(10_000) { LcAds.ready && wp.items.size >= 6 }
        rule.grid().performScrollToIndex(8)
        rule.waitForText("Sponsored")
        fun banners(v: View): Int = (if (v is Banner) 1 else 0) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { banners(g.getChildAt(it)) } } ?: 0)
        assertEquals(1, banners(rule.activity.window.decorView))
    }

    /** J10: the menu offers Favorites and Community; Community opens the messenger. */
    @Test fun menu() {
        topButtons().first().performClick()
        rule.onNodeWithText("Favorites").assertExists()
        rule.onNodeWithText("Community").performClick()
        rule.waitForText("Sign in to use Community")
        assertEquals(false, rule.vm().privateArea)
    }
}

/** J3: a wallpaper host that is down shows the error; its button retries once the host is back. */
@RunWith(RobolectricTestRunner::class)
class FaceRetryTest {
    private val server = TestServer.server.also { WallpaperApi.BASE_URL = "http://127.0.0.1:9" }

    @get:Rule(order = 0) val fresh = FreshApplication()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effectContext = Dispatchers.Main)

    @Test fun retry() {
        try {
            rule.waitForText("Can't load wallpapers. Tap to retry.", 60_000)
            WallpaperApi.BASE_URL = server.url
            rule.onNodeWithText("Can't load wallpapers. Tap to retry.").performClick()
            val wp = ViewModelProvider(rule.activity)[WallpapersViewModel::class.java]
            rule.until(20_000) { wp.items.size == 24 && wp.error == null }
        } finally { WallpaperApi.BASE_URL = server.url }
    }
}

/** The device's gallery for the tests: keeps each inserted picture in a file. */
class FakeMediaStore : ContentProvider() {
    val files = mutableListOf<Pair<String, File>>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val f = File.createTempFile("media", ".jpg")
        files += values!!.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME) to f
        return Uri.withAppendedPath(uri, (files.size - 1).toString())
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files[uri.lastPathSegment!!.toInt()].second,
            ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
