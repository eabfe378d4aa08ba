/*
 * Renders a wallpaper browsing tab, shows a fullscreen preview, saves images to the device gallery
 * and turns API JSON into Wallpaper values. WallpapersTab reads its state from the view model
 * (items, featured, filters, loading, error, open) and writes back through search, toggleFavourite
 * and the open field. Opening a wallpaper sets vm.open, which shows WallpaperPreview, and its save
 * button calls saveToGallery, which downloads through WallpaperApi and writes into MediaStore.
 * parseWallpaper and byIds resolve relative paths against WP_BASE, which the preview's share link
 * also reads.
 */
package com.obrafen.app

import androidx.compose.material3.Text
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// ── Wallpapers ─────────────────────────────────────────────────────
@Volatile var WP_BASE = "https://vividora.example"

/** Save a wallpaper to the device gallery (public Pictures/Vividora). */
suspend fun saveToGallery(ctx: Context, w: Wallpaper): Boolean {
    // RELATIVE_PATH in the MediaStore insert needs API 29 (Q), so older devices get false without
    // any download.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    return try {
        // The download runs before any MediaStore row exists, so a failed download reaches the
        // outer catch and returns false without leaving an empty entry.
        val bytes = WallpaperApi.download(w.imageUrl)
        withContext(Dispatchers.IO) {
            val cv = ContentValues().apply {
                // The name comes from the id, e.g. id 42 gives "vividora-42.jpg", and the MIME
                // type is always JPEG whatever the bytes are.
                put(MediaStore.Images.Media.DISPLAY_NAME, "vividora-${w.id}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Vividora")
            }
            // If the insert gives no URI, the IO block returns false and nothing is written.
            val uri = ctx.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv
            ) ?: return@withContext false
            // True only when an output stream was opened and the bytes written. A null stream or
            // any exception yields false, and the row inserted above is deleted again.
            val ok = try { ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } != null } catch (e: Exception) { false }
            if (!ok) ctx.contentResolver.delete(uri, null, null)
            ok
        }
    } catch (e: Exception) { false }
}

@Composable
fun WallpapersTab(vm: WallpapersViewModel, isSignedIn: Boolean, onNeedSignIn: () -> Unit, onBack: () -> Unit = {}, headerRes: Int = 0, secret: (Int, Int) -> Boolean = { _, _ -> false }) {
    LocalFavs.init(LocalContext.current)
    val ctx = LocalContext.current
    LaunchedEffect(Unit) { LcAds.start(ctx) }

    val gridState = rememberLazyGridState()
    // Item 0 is the featured row and item 1 is the browse header when both are present, so "<= 1"
    // means the top of the list is still in view.
    LaunchedEffect(vm.featured) {
        // Snap back to the top when the featured wallpaper changes,
        // unless the user has already scrolled past the first rows.
        if (gridState.firstVisibleItemIndex <= 1) gridState.scrollToItem(0, 0)
    }

    // The header's search button toggles an animated search field.
    var searchText by remember { mutableStateOf(vm.query) }
    // The local text starts from vm.query, and the field opens straight away when that query is
    // non-blank, so an active search stays visible.
    var showSearch by remember { mutableStateOf(vm.query.isNotBlank()) }
    // Closing through the toggle resets the search only when there was text, which avoids an extra
    // vm.search(""). Opening changes nothing else.
    val toggleSearch = { showSearch = !showSearch; if (!showSearch && searchText.isNotEmpty()) { searchText = ""; vm.search("") } }

    Box(Modifier.fillMaxSize()) {
      Column(Modifier.fillMaxSize()) {
        LcHeader(onOpenSearch = toggleSearch, onBack = onBack, headerRes = headerRes)

        AnimatedVisibility(
            visible = showSearch,
            enter = fadeIn(tween(200)) + expandVertically(tween(240)),
            exit = fadeOut(tween(120)) + shrinkVertically(tween(180))
        ) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each keystroke goes straight to vm.search, and no debounce is applied here.
                LcField(searchText, { searchText = it; vm.search(it) }, Modifier.weight(1f),
                    "Search wallpapers", keyboard = KeyboardOptions(imeAction = ImeAction.Search),
                    shape = RoundedCornerShape(24.dp))
                Spacer(Modifier.width(8.dp))
                // Unlike the toggle, the close button always clears the text and calls
                // vm.search(""), even when the field is already empty.
                IconCircle(LcIcons.close, { showSearch = false; searchText = ""; vm.search("") }, size = 40.dp, iconSize = 16.dp)
            }
        }

        // The 84dp bottom padding lets the last rows scroll clear of the area where the ad banner
        // is pinned.
        LazyVerticalGrid(columns = GridCells.Fixed(2), modifier = Modifier.fillMaxSize(), state = gridState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 84.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {

            // Featured wallpaper (default view only).
            vm.featured?.takeIf {
                // Any category, trending, favourites filter or non-blank query hides the featured
                // row.
                vm.category == null && !vm.trending && !vm.favouritesOnly && vm.query.isBlank()
            }?.let { f ->
                item(span = { GridItemSpan(maxLineSpan) }) { FeaturedItem(vm, f) }
            }

            item(span = { GridItemSpan(maxLineSpan) }) { BrowseHeader(vm) }

            // Placeholders appear only while the list is empty. Once any items exist, further
            // loading shows none.
            if (vm.items.isEmpty() && vm.loading) items(6) { PlaceholderCard() }

            // Wallpapers in chunks of six, with a full-width ad row after each full chunk.
            val n = vm.items.size
            // Worked example: with 14 items the chunks are [0,6), [6,12) and [12,14). Ad rows
            // follow the first two with keys "ad-0" and "ad-6", and AdSlot gets 6 and 12. The
            // two-item tail gets no ad.
            var start = 0
            while (start < n) {
                val end = minOf(start + 6, n)
                // start is a var that the loop keeps changing, and a lambda would capture it by
                // reference. Copying it into s fixes each chunk's offset.
                val s = start
                // Keys use the wallpaper id, and fall back to "x" plus the index when no item
                // exists at that index. The "ad-" keys never clash with these.
                items(end - s, key = { idx -> vm.items.getOrNull(s + idx)?.id ?: "x${s + idx}" }) { idx ->
                    WallpaperCellItem(vm, s, wallpaperCell(vm, secret, isSignedIn, onNeedSignIn))(this, idx)
                }
                if (end - s == 6) {
                    val key = "ad-$s"
                    if (LcAds.ready) item(span = { GridItemSpan(maxLineSpan) }, key = key) { AdSlot(end) }
                }
                start = end
            }

            // The error block is added after all items, so it appears below any wallpapers already
            // loaded.
            if (vm.error != null) item(span = { GridItemSpan(maxLineSpan) }) { ErrorBlock(vm) }
        }
      }

        // Ad banner pinned to the bottom.
        if (LcAds.ready) {
            // The banner is drawn on top of the grid inside the Box and takes no layout space from
            // it.
            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.8f))
                    .navigationBarsPadding(),
                contentAlignment = Alignment.Center) {
                LcBanner()
            }
        }

        // Fullscreen preview overlay
        vm.open?.let { w -> WallpaperPreview(w = w, fav = vm.favIds.contains(w.id), onFav = { if (isSignedIn) vm.toggleFavourite(w) else onNeedSignIn() }, onClose = { vm.open = null }) }
    }
}

/** Fullscreen preview of a wallpaper with share, favourite and save actions. */
@Composable
private fun WallpaperPreview(w: Wallpaper, fav: Boolean, onFav: () -> Unit, onClose: () -> Unit) {
    // A back press closes the preview rather than leaving the screen.
    BackHandler(onBack = onClose)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var saving by remember { mutableStateOf(false) }
    // anim goes from 0 to 1 once over 300ms. It drives the overlay's alpha and the image scale
    // 0.94 + 0.06 × anim, e.g. 0.97 at the halfway point.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(Unit) { anim.animateTo(1f, tween(300, easing = FastOutSlowInEasing)) }

    Box(Modifier.fillMaxSize().background(Lc.bg).graphicsLayer { alpha = anim.value }) {
        // Blurred thumbnail backdrop
        MemImage(w.thumbUrl, 200,
            Modifier.fillMaxSize()
                .then(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Modifier.blur(48.dp) else Modifier)
                .graphicsLayer { alpha = 0.55f; scaleX = 1.3f; scaleY = 1.3f },
            ContentScale.Crop, Color.Transparent)
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)))

        // Image: thumbnail first, full preview on top
        Box(Modifier.fillMaxSize().graphicsLayer { val s = 0.94f + 0.06f * anim.value; scaleX = s; scaleY = s }) {
            MemImage(w.thumbUrl, 500, Modifier.fillMaxSize(), ContentScale.Fit, Color.Transparent)
            MemImage(w.imageUrl, 1600, Modifier.fillMaxSize(), ContentScale.Fit, Color.Transparent)
        }

        // Top bar
        Row(
            Modifier.align(Alignment.TopStart).fillMaxWidth().statusBarsPadding().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            GlassCircle(LcIcons.back, onClose)
            Spacer(Modifier.weight(1f))
            GlassCircle(icon = LcIcons.share, onClick = {
                ctx.startActivity(android.content.Intent.createChooser(
                    android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        // The shared text is a link built from WP_BASE and the id, e.g. id 42
                        // gives "$WP_BASE/w/42".
                        type = "text/plain"; putExtra(android.content.Intent.EXTRA_TEXT, "$WP_BASE/w/${w.id}")
                    }, "Share wallpaper"))
            })
            Spacer(Modifier.width(10.dp))
            GlassCircle(icon = if (fav) LcIcons.heartFilled else LcIcons.heart, onClick = onFav,
                tint = if (fav) Lc.pink else Color.White, burstKey = if (fav) w.id else null)
        }

        // Bottom bar
        Column(
            Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.8f))))
                .navigationBarsPadding().padding(16.dp)
        ) {
            // Blank is parseWallpaper's default for a missing category, and in that case the label
            // is left out.
            if (w.category.isNotBlank()) {
                Text(w.category.uppercase(), color = Lc.soft, fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = androidx.compose.ui.unit.TextUnit(1f, androidx.compose.ui.unit.TextUnitType.Sp),
                    modifier = Modifier.padding(bottom = 10.dp))
            }
            // The saving flag disables the button and changes its label until the coroutine
            // finishes.
            PrimaryButton(if (saving) "Saving…" else "Save to gallery", {
                saving = true
                // The scope belongs to the preview's composition. Closing the preview cancels a
                // save in progress, and the toast is then never shown.
                scope.launch {
                    // saveToGallery already switches to IO for its writes, and this outer switch
                    // also keeps the download off the main thread.
                    val ok = withContext(Dispatchers.IO) { saveToGallery(ctx, w) }
                    // After withContext the coroutine resumes on the scope's main dispatcher, so
                    // the state change and the Toast run there.
                    saving = false
                    android.widget.Toast.makeText(ctx,
                        if (ok) "Saved to gallery" else "Couldn't save right now",
                        android.widget.Toast.LENGTH_SHORT).show()
                }
            }, enabled = !saving)
        }
    }
}

// Relative paths from the API are resolved against the site base.
private fun wpUrl(p: String): String = if (p.startsWith("http")) p else "$WP_BASE$p"

/**
 * A missing id or image_url throws JSONException. Title and category default to empty, and a
 * missing, null or blank thumb_url falls back to image_url.
 */
fun parseWallpaper(o: JSONObject): Wallpaper = Wallpaper(
    o.getInt("id"),
    o.optString("title", ""),
    wpUrl(o.getString("image_url")),
    wpUrl(o.txt("thumb_url").ifBlank { o.getString("image_url") }),
    o.optString("category", "")
)

/** Fetches the given wallpapers; the response is either a bare array or an object with a "wallpapers" array. */
suspend fun WallpaperApi.byIds(ids: Set<Int>): List<Wallpaper> {
    // An empty set returns at once without a network request.
    if (ids.isEmpty()) return emptyList()
    // The ids are joined with commas in set iteration order, e.g. {3, 7} gives "ids=3,7".
    val bytes = download("/api/wallpapers/by-ids?ids=" + ids.joinToString(","))
    val text = String(bytes, Charsets.UTF_8)
    // The check looks at the first non-whitespace character. Text that is neither an array nor an
    // object holding a "wallpapers" array throws a JSONException, which is not caught here.
    val arr = if (text.trim().startsWith("[")) JSONArray(text) else JSONObject(text).getJSONArray("wallpapers")
    // A malformed element throws from parseWallpaper, so one bad entry fails the whole call
    // instead of being skipped.
    return List(arr.length()) { parseWallpaper(arr.getJSONObject(it)) }
}
