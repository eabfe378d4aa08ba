/*
 * Shows StartApp ads in Compose: a banner and feed-sized native cards, both gated on LcAds.ready.
 * NativeAdCard keeps per-slot state seeded from the file-level nativeCache and requests an ad in a
 * LaunchedEffect only while that state is empty. The first ad returned is written to both the
 * cache and the state, so recomposition shows it. The card draws the ad's image, title and
 * description, then stacks a full-size view on top that the ad registers for interaction.
 */
package com.obrafen.app

import android.view.View
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.startapp.sdk.ads.banner.Banner
import com.startapp.sdk.ads.nativead.NativeAdDetails
import com.startapp.sdk.ads.nativead.NativeAdPreferences
import com.startapp.sdk.ads.nativead.StartAppNativeAd
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.adlisteners.AdEventListener

// StartApp ads.

private val nativeCache = HashMap<Int, NativeAdDetails>()

@Composable
fun LcBanner() {
    // Nothing is composed until LcAds.ready is true, so no Banner view exists before then; once it
    // becomes true, recomposition adds the banner.
    if (!LcAds.ready) return
    // heightIn keeps the banner row at least 50dp tall.
    AndroidView(factory = { Banner(it) }, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp))
}

// Native "content ad" card that fits the feed. One card per slot; cached so
// scrolling doesn't reload. Collapses to nothing if no fill.
const val AD_EVERY = 6

@Composable
fun NativeAdCard(slot: Int) {
    val ctx = LocalContext.current
    // Keyed on slot, so a different slot starts from its own cache entry instead of the previous
    // slot's ad; a slot loaded earlier shows its stored ad immediately.
    var detail by remember(slot) { mutableStateOf(nativeCache[slot]) }
    // Re-runs when slot or readiness changes, so a card composed before the ads are ready makes
    // its request once they are.
    LaunchedEffect(slot, LcAds.ready) {
        if (detail == null && LcAds.ready) {
            // Automatic bitmap download is what lets imageBitmap be read further down.
            val prefs = NativeAdPreferences().apply { setAutoBitmapDownload(true) }
            val nad = StartAppNativeAd(ctx.applicationContext)
            nad.preferences = prefs
            nad.loadAd(object : AdEventListener {
                override fun onReceiveAd(ad: Ad) {
                    // Only the first ad is kept, and writing detail triggers recomposition. If
                    // nativeAds is null or empty, nothing changes.
                    nad.nativeAds?.firstOrNull()?.let { nativeCache[slot] = it; detail = it }
                }
                // A failure leaves detail null, so the card stays empty until slot or readiness
                // changes and the effect runs again.
                override fun onFailedToReceiveAd(ad: Ad) {}
            })
        }
    }
    // This early return keeps the card out of the layout while there is no ad.
    val ad = detail ?: return
    // The conversion is remembered per ad; a null bitmap leaves only the "AD" label over the empty
    // 180dp box.
    val bmp = remember(ad) { ad.imageBitmap?.asImageBitmap() }
    Box(Modifier.fillMaxWidth().height(IntrinsicSize.Max).clip(RoundedCornerShape(16.dp)).background(Lc.raised)) {
        Column(Modifier.fillMaxWidth()) {
            Box(Modifier.fillMaxWidth().height(180.dp)) {
                if (bmp != null) Image(bmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Text("AD", Modifier.align(Alignment.TopStart).padding(10.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x99000000)).padding(horizontal = 8.dp, vertical = 3.dp),
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.padding(12.dp)) {
                // A missing title or description renders as empty text; the title is cut to one
                // line and the description to two, both with an ellipsis.
                Text(ad.title ?: "", color = Lc.fg, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(ad.description ?: "", color = Lc.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            }
        }
        // Transparent overlay registered with the SDK for click handling.
        AndroidView(factory = { c -> View(c).also { ad.registerViewForInteraction(it) } }, modifier = Modifier.fillMaxSize())
    }
}
