/*
 * Keeps the wallpaper browser's Compose-observable state and loads wallpapers page by page from
 * WallpaperApi, or in one batch from LocalFavs when favourites are shown. The view-changing
 * methods set the filter fields and call reload, which clears the list and asks loadMore for the
 * first page; loadMore then runs fetchPage in viewModelScope. Every fetch takes a new value of
 * gen, and fetchPage applies its results, errors and the loading flag only while that value is
 * still current, so a superseded request changes nothing. preload runs once up front, filling
 * categories, the banner and the first page before warming images.
 */
package com.obrafen.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the wallpaper browser state: categories, featured banner, paged items
 * and favourites. Category switches fetch fresh on demand.
 */
class WallpapersViewModel : ViewModel() {
    var categories by mutableStateOf<List<String>>(emptyList()); private set
    var featured by mutableStateOf<Wallpaper?>(null); private set
    var category by mutableStateOf<String?>(null); private set
    var trending by mutableStateOf(false); private set
    var favouritesOnly by mutableStateOf(false); private set
    var favIds by mutableStateOf<Set<Int>>(emptySet()); private set
    var query by mutableStateOf(""); private set
    val items = mutableStateListOf<Wallpaper>()
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    var open by mutableStateOf<Wallpaper?>(null)

    private var page = 0
    private var hasMore = true
    /**
     * Chosen once per instance and sent with every page request, so all pages of this instance
     * share it.
     */
    private val seed = Random.nextInt(1, 1_000_000).toString()
    private var job: Job? = null
    /**
     * Generation counter: each fetch increments it and keeps its own copy, and fetchPage compares
     * the two to discard stale work.
     */
    private var gen = 0

    /** Fetches the initial data and warms the first images, reporting progress. */
    suspend fun preload(report: (Float, String) -> Unit) {
        report(0f, "Loading wallpapers")
        // Categories and featured first; failures are ignored.
        runCatching { categories = WallpaperApi.categories() }
        runCatching { featured = WallpaperApi.featured() }
        report(0.2f, "Loading wallpapers")
        // Fetch the first page.
        loading = true; val my = ++gen; fetchPage(my)
        // Image warm-up: featured banner + the first tiles.
        report(0.5f, "Loading pictures")
        val targets = listOfNotNull(featured?.thumbUrl?.let { it to 900 }) +
            items.take(6).map { it.thumbUrl to 500 }
        targets.forEachIndexed { i, (url, w) ->
            MemoryImages.load(url, w)
            // Progress runs from 0.5 to 1.0; with 7 targets the first step reports 0.5/7 + 0.5 ≈
            // 0.571 and the last reports 1.0. An empty list skips the loop.
            report((i + 1) * 0.5f / targets.size + 0.5f, "Loading pictures")
        }
    }

    fun signedIn() = refreshFavourites()
    fun signedOut() {
        favIds = emptySet()
        if (favouritesOnly) select(null)
    }

    fun refreshFavourites() {
        viewModelScope.launch { runCatching { favIds = LocalFavs.ids() } }
    }

    private fun reload() {
        items.clear(); page = 0; hasMore = true; error = null
        // loading is cleared here so loadMore's guard lets the new first page start even if the
        // cancelled job was still running.
        job?.cancel(); loading = false
        loadMore()
    }

    fun select(c: String?) { category = c; trending = false; favouritesOnly = false; reload() }
    fun showTrending() { category = null; trending = true; favouritesOnly = false; reload() }
    fun showFavourites() { category = null; trending = false; favouritesOnly = true; reload() }
    fun search(q: String) { query = q; reload() }

    fun toggleFavourite(w: Wallpaper) {
        viewModelScope.launch {
            try {
                val nowFav = LocalFavs.toggle(w.id)
                favIds = if (nowFav) favIds + w.id else favIds - w.id
                // In the favourites view an unfavourited tile is removed at once rather than
                // waiting for a reload.
                if (favouritesOnly && !nowFav) items.removeAll { it.id == w.id }
            } catch (e: ApiException) {
                if (e.status == 401) error = "Sign in again to use favourites"
            } catch (_: Exception) {}
        }
    }

    fun loadMore() {
        if (loading || !hasMore) return
        loading = true
        val my = ++gen
        job = viewModelScope.launch { fetchPage(my) }
    }

    private suspend fun fetchPage(my: Int) {
        try {
            val res = if (favouritesOnly) {
                // Favourites come in one batch with hasMore false, so later loadMore calls stop
                // after this page.
                WallpaperPage(WallpaperApi.byIds(LocalFavs.ids()), false)
            } else {
                WallpaperApi.list(
                    category, seed, page + 1, 24, query,
                    if (trending) "trending" else null,
                )
            }
            // A newer fetch has taken a later gen value, so this result is dropped, and the
            // finally block leaves loading to that newer fetch.
            if (my != gen) return // superseded
            items += res.items; page++; hasMore = res.hasMore; error = null
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            if (my == gen) error = "Can't load wallpapers. Tap to retry."
        } finally {
            if (my == gen) loading = false
        }
    }
}
