/*
 * Shows GIF search results in a three-column grid and pages through them. `gifPickerMore` does
 * every load: the first page whenever the query changes, and the next page when the loader cell at
 * the grid's end comes into view. `next` holds the offset to request next, with -1 meaning no more
 * pages. `loading` stops a second page request from starting while one is running.
 */
package com.obrafen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The GIF sheet: a search, and the results page by page; a tap sends one. */
@Composable
fun ColumnScope.GifSheetContent(vm: AppViewModel) {
    // An empty query is loaded like any other, on the first composition.
    val q = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<GifItem>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf("") }
    // `next` starts at offset 0. It becomes -1 when the last page arrives, which also removes the
    // loader cell.
    val next = remember { mutableStateOf(0) }
    // Keyed on the query, so each edit cancels any running load and restarts from the first page
    // (`reset` = true).
    LaunchedEffect(q.value) { gifPickerMore(vm, loading, err, next, q, items, true) }
    LcField(q.value, { q.value = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp), "Search GIFs")
    // The error is stored as an untranslated key and translated only here.
    if (err.value.isNotEmpty()) Text(I18n.tr(err.value), Modifier.padding(12.dp), color = Lc.danger, fontSize = 13.sp)
    // The grid is fixed at 360 dp high inside the sheet, with three cells per row.
    LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().height(360.dp).padding(8.dp)) {
        items(items.value.size) { i ->
            GifPickerCell(items.value, i, vm)
        }
        // The last cell loads the next page when it comes into view.
        if (next.value >= 0 && items.value.isNotEmpty()) item(span = { GridItemSpan(3) }) { GifPickerLoader(vm, items, loading, err, next, q) }
    }
    // Attribution line for the GIF service.
    Text("Powered by GIPHY", Modifier.padding(8.dp), color = Lc.muted, fontSize = 11.sp)
}

/** One GIF in the picker; a tap sends it to the open chat. */
@Composable
fun GifCell(vm: AppViewModel, gif: GifItem) {
    // A tap sends the GIF to the open chat. The description "GIF " plus its id labels it for
    // screen readers.
    MemImage(gif.thumb, 200, Modifier.padding(3.dp).aspectRatio(1f).clip(RoundedCornerShape(8.dp))
        .lcClickable(onClick = { vm.sendGif(gif) }).semantics { contentDescription = "GIF " + gif.id })
}

/** Loads the next page of GIFs for [q] (from the start when [reset]); -1 in [next] means there are no more. */
suspend fun gifPickerMore(
    vm: AppViewModel, loading: MutableState<Boolean>, err: MutableState<String>, next: MutableState<Int>,
    q: MutableState<String>, items: MutableState<List<GifItem>>, reset: Boolean,
) {
    // A reset always runs. A page request is dropped while another load is running or after the
    // last page.
    if (!reset && (loading.value || next.value < 0)) return
    loading.value = true
    // A new attempt clears any earlier error.
    err.value = ""
    try {
        // A reset asks from offset 0, and later pages ask from the stored offset.
        val (found, more) = gifSearch(q.value, if (reset) 0 else next.value)
        items.value = if (reset) found else items.value + found
        // A null second value from the search marks the last page, stored as -1.
        next.value = more ?: -1
    } catch (e: Exception) {
        // On failure the items and `next` are left as they were, so the loader can try the same
        // page again.
        err.value = "Could not load GIFs. Check your connection."
    } finally {
        // `loading` is cleared whether the load succeeded, failed or was cancelled.
        loading.value = false
    }
}
