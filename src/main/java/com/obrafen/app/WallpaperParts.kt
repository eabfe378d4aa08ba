package com.obrafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The wallpaper face's header and grid rows, joined to the pieces that draw them.

/** Top bar: the menu on the left, the title, and the search toggle. [headerRes] names another title. */
@Composable
fun LcHeader(onOpenSearch: () -> Unit, onBack: () -> Unit, headerRes: Int) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconCircle(LcIcons.menu, onBack, size = 40.dp, iconSize = 18.dp)
        Spacer(Modifier.width(14.dp))
        Text(if (headerRes != 0) stringResource(headerRes) else I18n.tr("Wallpapers"),
            color = Lc.fg, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        IconCircle(LcIcons.search, onOpenSearch, size = 40.dp, iconSize = 18.dp)
    }
}

/** The filter row above the grid: All, Trending and each category. */
@Composable
fun LazyGridItemScope.BrowseHeader(vm: WallpapersViewModel) = CategoriesRow(vm)(this)

@Composable
fun LazyItemScope.CategoryHeaderFirst(vm: WallpapersViewModel) = with(AllCategoryChip(vm)) { Item() }

@Composable
fun LazyItemScope.CategoryHeaderSecond(vm: WallpapersViewModel) = with(TrendingChip(vm)) { Item() }

@Composable
fun LazyItemScope.CategoryItem(category: String, vm: WallpapersViewModel) =
    with(CategoryChipItem(listOf(category), vm)) { Item(0) }

/** "Wallpaper of the day". */
@Composable
fun LazyGridItemScope.FeaturedItem(vm: WallpapersViewModel, w: Wallpaper) = with(WallpaperGridItem(vm, w)) { Item() }

/** A grey tile while the first page loads. */
@Composable
fun PlaceholderCard() {
    Box(Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(16.dp)).background(Lc.raised))
}

/** The load error, as a button that retries. */
@Composable
fun LazyGridItemScope.ErrorBlock(vm: WallpapersViewModel) = ErrorRetryButton(vm)(this)

/** The native ad card after a full chunk of tiles. */
@Composable
fun LazyGridItemScope.AdSlot(slot: Int) = NativeAdSlot(slot)(this)

// WallpaperCategoryRow draws the same row under these names.
@Composable
fun LazyItemScope.CategoryHeader(vm: WallpapersViewModel) = CategoryHeaderFirst(vm)

@Composable
fun LazyItemScope.CategoryFooter(vm: WallpapersViewModel) = CategoryHeaderSecond(vm)

@Composable
fun LazyItemScope.CategoryCell(category: String, vm: WallpapersViewModel) = CategoryItem(category, vm)
