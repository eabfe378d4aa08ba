package com.obrafen.app

import androidx.annotation.OptIn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView

/**
 * Plays the encrypted video [media]. A legacy (website-format) blob is sealed as one piece, so it
 * is downloaded and opened whole first; a segmented one is decrypted while it plays, through
 * [SealedDataSource]. "Loading…" shows until the first frame, and while playback waits for data.
 */
@OptIn(UnstableApi::class)
@Composable
fun SealedVideoPlayer(media: MediaRef, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val whole = remember(media) { mutableStateOf<ByteArray?>(null) }
    val failed = remember(media) { mutableStateOf(false) }
    val started = remember(media) { mutableStateOf(false) }
    val buffering = remember(media) { mutableStateOf(false) }
    if (media.isLegacy) LaunchedEffect(media) { loadSealedVideo(media, whole, failed) }
    val bytes = whole.value
    // No player until a legacy video has been downloaded.
    val player = remember(media, bytes) {
        if (media.isLegacy && bytes == null) null
        else ExoPlayer.Builder(ctx).build().apply {
            val source = if (bytes != null) DataSource.Factory { ByteArrayDataSource(bytes) } else SealedDataSource.factory(media)
            setMediaSource(ProgressiveMediaSource.Factory(source).createMediaSource(MediaItem.fromUri("obrafen-sealed:${media.url}")))
            playWhenReady = true
            prepare()
        }
    }
    if (player != null) {
        // Registered first, so it is disposed last: the listeners come off before the release.
        DisposableEffect(player) { SealedVideoPlayerRelease(player) }
        DisposableEffect(player) {
            val listener = SealedVideoPlayerListener(started, buffering)
            player.addListener(listener)
            SealedVideoListenerRemover(this, player, listener)
        }
        DisposableEffect(player) {
            val onError = object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) { failed.value = true }
            }
            player.addListener(onError)
            SealedVideoListenerRemover(this, player, onError)
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        if (player != null && !failed.value) {
            AndroidView(
                factory = { PlayerView(it).apply { this.player = player } },
                update = { it.player = player },
                modifier = Modifier.fillMaxSize(),
            )
        }
        when {
            failed.value -> Text(I18n.tr("This video cannot be played."), color = Lc.muted)
            !started.value || buffering.value -> Text(I18n.tr("Loading…"), color = Lc.muted)
        }
    }
}
