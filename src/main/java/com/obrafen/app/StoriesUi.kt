/*
 * Builds the Statuses screen, a sheet and editor for posting a status, and a full-screen player
 * for viewing statuses. StatusesTab lists your own row and then one row per author id from the
 * view model, and it overlays StoryComposer while its local flag is set. The composer hands a
 * picked photo or video URI to postMediaStory, or it hands typed text and a palette index to
 * postTextStory. StoryViewer draws the status selected by the view model's storyAuthor and
 * storyIndex. It moves between statuses only through nextStory, previousStory and closeStories, so
 * the view model owns the playback position and this file only renders it.
 */
package com.obrafen.app

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay

/**
 * A getter rather than a stored value, so every read returns whatever Lc.muted holds at that
 * moment.
 */
internal val DIM: Color get() = Lc.muted
private val RING = Color(0xFF1D9BF0)

/**
 * The palette a story is drawn on. A preset picks a gradient by index; any
 * other value is a packed color and gets a gradient darkened from itself.
 */
fun storyColors(color: Int): List<Color> =
    if (color in STORY_COLORS.indices) STORY_COLORS[color]
    else {
        // OR-ing in 0xFF shl 24 forces full alpha, so a packed 0x336699 becomes the opaque
        // 0xFF336699. Because the index check runs first, any packed value that falls inside
        // STORY_COLORS.indices is read as a preset.
        val solid = Color(color or (0xFF shl 24))
        // The second stop keeps 70% of each channel, so a red of 0.6 becomes 0.42 at the bottom of
        // the gradient.
        listOf(solid, Color(solid.red * 0.7f, solid.green * 0.7f, solid.blue * 0.7f))
    }

/**
 * One tappable list row: an avatar inside an optional ring, a title with a subtitle, and an
 * optional trailing plus button.
 */
@Composable
fun StatusRow(
    avatarUrl: String?,
    title: String,
    subtitle: String,
    ringStyle: Int,
    onClick: () -> Unit,
    onAdd: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 3dp padding inside the 58dp circle leaves 58 − 2×3 = 52dp, which is exactly the
        // avatar size. The 2dp border is drawn inside that 3dp gap.
        Box(
            Modifier.size(58.dp).clip(CircleShape)
                .border(
                    2.dp,
                    when (ringStyle) {
                        // ringStyle 1 draws a plain border colour and 2 draws the Lc.neon brush.
                        // Every other value gets a transparent border, so no ring shows but the
                        // layout stays the same.
                        1 -> SolidColor(Lc.border)
                        2 -> Lc.neon
                        else -> SolidColor(Color.Transparent)
                    },
                    CircleShape,
                ).padding(3.dp),
            contentAlignment = Alignment.TopStart,
        ) { Avatar(avatarUrl, title, 52.dp) }

        // weight(1f) gives the text all the width the avatar and the plus button leave free, so a
        // long title is ellipsized instead of pushing the button off screen.
        Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
            Text(
                title, color = Lc.fg, fontSize = 16.sp,
                fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(subtitle, color = DIM, fontSize = 13.sp)
        }
        // When onAdd is null, no button is laid out and the text column takes the freed space.
        onAdd?.let {
            IconCircle(LcIcons.plus, it, size = 36.dp, icon = 18.dp, outlined = true)
        }
    }
}

/** The Statuses tab: your own first, then everyone who has posted. */
@Composable
fun StatusesTab(vm: AppViewModel) {
    // Local to this tab: true shows the composer on top of the list, and the composer's onClose
    // sets it back to false.
    var showComposer by remember { mutableStateOf(false) }
    val me = vm.me
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle("Statuses", null, Modifier.statusBarsPadding())

            // A non-null storyBusy is shown as a progress line under the title; null hides it.
            vm.storyBusy?.let { busy ->
                Text(
                    busy, color = Lc.blue, fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            }

            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                // You always sit at the top, with or without a status.
                if (me != null) {
                    // The row's third argument is the callback that opens the composer.
                    item {
                        MyStatusRow(vm, me) { showComposer = true }
                    }
                }

                item { SectionHeading("Recent updates") }

                // The hint replaces an empty list; it does not appear alongside authors.
                if (vm.myStoryAuthors.isEmpty()) {
                    item {
                        Text(
                            "When friends post a status, it shows up here.",
                            color = DIM, fontSize = 14.sp,
                            modifier = Modifier.padding(16.dp),
                        )
                    }
                }

                // The author id itself is the item key, so each id may appear only once in
                // myStoryAuthors, because LazyColumn rejects duplicate keys.
                items(vm.myStoryAuthors, key = { it }) { authorId ->
                    StoryAuthorRow(authorId, vm)
                }
            }
        }

        // Placed after the Column inside the same Box, so the composer is drawn over the list.
        if (showComposer) StoryComposer(vm) { showComposer = false }
    }
}

// ── Compose ────────────────────────────────────────────────────────────────

@Composable
fun StoryComposer(vm: AppViewModel, onClose: () -> Unit) {
    // false shows the choice sheet; true swaps it for the text editor below.
    var writing by remember { mutableStateOf(false) }
    // The state object is kept separately from the delegate, so StoryComposerInput can read the
    // same text for its placeholder.
    val typed = remember { mutableStateOf("") }
    var text by typed
    // An index into STORY_COLORS, starting at the first preset. postTextStory receives it
    // unchanged, and storyColors later maps it back to the same gradient.
    var color by remember { mutableIntStateOf(0) }

    // Both launchers share one contract; the request passed to launch decides whether the picker
    // offers images or videos.
    val contract = ActivityResultContracts.PickVisualMedia()
    val pickPhoto = rememberLauncherForActivityResult(
        contract,
    ) { uri -> if (uri != null) vm.postMediaStory(uri); onClose() }
    val pickVideo = rememberLauncherForActivityResult(
        contract,
    ) { uri -> if (uri != null) vm.postMediaStory(uri); onClose() }

    // This sheet is only the first step; choosing Text flips writing, and the next composition
    // draws the editor instead.
    if (!writing) {
        LcSheet(onClose) {
            Text("New status", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 8.dp))
            SheetItem(LcIcons.edit, "Text", { writing = true })
            SheetItem(LcIcons.image, "Photo", {
                pickPhoto.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            })
            SheetItem(LcIcons.video, "Video (up to 30s)", {
                pickVideo.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly),
                )
            })
            SheetItem(LcIcons.close, "Cancel", onClose, DIM)
        }
        // The early return keeps the sheet and the editor from ever showing together.
        return
    }

    // The card doubles as the preview of the status.
    LcAlert(
        onDismiss = onClose,
        title = {},
        body = {
            Column {
                Box(
                    Modifier.fillMaxWidth().height(180.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.verticalGradient(STORY_COLORS[color])),
                    contentAlignment = Alignment.Center,
                ) {
                    // Input is cut to its first 300 characters on every change, so pasting 500
                    // characters keeps only 300.
                    BasicTextField(
                        value = text, onValueChange = { text = it.take(300) },
                        textStyle = MaterialTheme.typography.titleLarge.copy(
                            color = Color.White, textAlign = TextAlign.Center,
                        ),
                        cursorBrush = SolidColor(Color.White),
                        modifier = Modifier.padding(16.dp),
                        decorationBox = { innerTextField ->
                            // Placeholder until something is typed.
                            Box(contentAlignment = Alignment.Center) {
                                // Gets the raw state rather than the text so it can tell when
                                // nothing has been typed yet.
                                StoryComposerInput(typed, innerTextField)
                            }
                        },
                    )
                }
                Row(
                    Modifier.padding(top = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One swatch per preset. A 2dp white ring marks the selected index, and the
                    // others get a zero-width border.
                    STORY_COLORS.forEachIndexed { index, palette ->
                        Box(
                            Modifier.size(30.dp).clip(CircleShape)
                                .background(Brush.verticalGradient(palette))
                                .border(
                                    if (index == color) 2.dp else 0.dp,
                                    Color.White, CircleShape,
                                )
                                .clickable { color = index },
                        )
                    }
                }
                Text(
                    "Your friends see it for 24 hours.",
                    color = DIM, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
        },
        confirm = {
            TextButton(
                onClick = { vm.postTextStory(text, color); onClose() },
                enabled = text.isNotBlank(),
            ) { Text("Share") }
        },
        dismiss = { TextButton(onClick = onClose) { Text("Cancel") } },
    )
}

// ── Viewer ─────────────────────────────────────────────────────────────────

/** Full-screen status playback. */
@Composable
fun StoryViewer(vm: AppViewModel) {
    // With no author selected, nothing is drawn at all.
    val authorId = vm.storyAuthor ?: return
    val group = vm.storiesOf(authorId)
    val story = group.getOrNull(vm.storyIndex)
    // An index past the end of the author's run closes the viewer. This is how advancing past the
    // last status ends playback.
    if (story == null) {
        vm.closeStories()
        return
    }
    val mine = story.userId == vm.me?.id

    BackHandler(onBack = vm::closeStories)

    // Keyed on story.id, so the bar, the viewers flag and the bitmap all start fresh for each
    // status.
    var progress by remember(story.id) { mutableFloatStateOf(0f) }
    var showViewers by remember(story.id) { mutableStateOf(false) }

    // Text and image cards advance themselves after six seconds; videos don't.
    LaunchedEffect(story.id, showViewers) {
        // Opening the viewers dialog cancels this loop. Closing it restarts the loop with a new
        // start time, so the six seconds count again from zero.
        if (story.kind == "video" || showViewers) return@LaunchedEffect
        val started = System.currentTimeMillis()
        while (progress < 1f) {
            delay(50)
            // Progress is elapsed time over 6000 ms, sampled about every 50 ms. After 3000 ms it
            // reads 0.5, and at 6000 ms or later it is clamped to 1, which ends the loop.
            progress = ((System.currentTimeMillis() - started) / 6000f).coerceAtMost(1f)
        }
        vm.nextStory()
    }

    var bmp by remember(story.id) { mutableStateOf<ImageBitmap?>(null) }
    // Only image statuses with media are decoded here. Until the load finishes, or if it yields
    // null, the image slot shows "Opening…".
    LaunchedEffect(story.id) {
        if (story.kind == "image" && story.media != null)
            bmp = MemoryImages.loadSealed(story.media.url, story.media.key, 2000, story.media.iv)?.asImageBitmap()
    }

    // A friend missing from vm.friends is labelled "Friend". Your own statuses fall back to "You".
    val authorName = if (!mine) vm.friends.find { it.id == authorId }?.displayName ?: "Friend"
                     else vm.me?.displayName ?: "You"

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // Any kind other than these three draws only the black background.
        when (story.kind) {
            "text" -> Box(
                Modifier.fillMaxSize().background(Brush.verticalGradient(storyColors(story.color))),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    story.text, color = Color.White, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(32.dp),
                )
            }
            "image" -> {
                bmp?.let {
                    Image(
                        it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                    )
                } ?: Text("Opening…", color = DIM, modifier = Modifier.align(Alignment.Center))
            }
            "video" -> story.media?.let { media ->
                SealedVideoPlayer(media, modifier = Modifier.fillMaxSize())
            }
        }

        // Tap the left third to go back, the rest to advance. Video leaves
        // room at the bottom for its controls.
        Row(
            Modifier.fillMaxSize().padding(top = 90.dp, bottom = if (story.kind == "video") 120.dp else 0.dp),
        ) {
            // Weights 1 and 2 split the width into one third for going back and two thirds for
            // moving on.
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // Both tap zones use a null indication, so taps leave no ripple over the
                        // media.
                        vm.previousStory()
                    },
            )
            Box(
                Modifier.weight(2f).fillMaxHeight()
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        vm.nextStory()
                    },
            )
        }

        // Progress bars, one per status in the run.
        Column(
            Modifier.align(Alignment.TopStart).fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color(0xAA000000), Color.Transparent)))
                .padding(12.dp),
        ) {
            // One bar per status in this author's run; its filled width comes from the position
            // relative to storyIndex.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                group.forEachIndexed { index, _ ->
                    Box(
                        Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                            .background(Color(0x55FFFFFF)),
                    ) {
                        Box(
                            Modifier.fillMaxHeight().fillMaxWidth(
                                when {
                                    // Statuses already passed show full, the current one shows
                                    // progress, and later ones stay empty. Video never advances
                                    // progress, so its bar stays empty.
                                    index < vm.storyIndex -> 1f
                                    index == vm.storyIndex -> progress
                                    else -> 0f
                                },
                            ).background(Color.White),
                        )
                    }
                }
            }
            Row(
                Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the same friend-or-self choice as authorName; a friend who isn't found
                // passes a null URL.
                Avatar(
                    if (!mine) vm.friends.find { it.id == authorId }?.avatarUrl else vm.me?.avatarUrl,
                    authorName, 36.dp,
                )
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(authorName, color = Color.White)
                    Text(
                        whenText(story.createdAt), color = Color(0xCCFFFFFF),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // The close button sits in the header drawn after the tap row, and the row starts
                // 90dp down, so taps here reach the button and not the tap zones.
                IconCircle(LcIcons.close, vm::closeStories, size = 36.dp, icon = 16.dp,
                    background = Lc.glassLight)
            }
        }

        // Your own statuses reveal who saw them.
        if (mine) {
            // Drawn after the tap row, so these buttons take the taps in their strip before the
            // advance zone can.
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Color(0x99000000)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Setting this flag also stops the auto-advance loop while the list is open.
                TextButton(onClick = { showViewers = true }) {
                    Text("Seen by", color = Color.White)
                }
                StoryViewsLabel(story)
                // An empty weighted box that pushes Delete to the far end of the row.
                Box(Modifier.weight(1f))
                TextButton(onClick = { vm.deleteStory(story) }) { Text("Delete") }
            }
        }

        if (showViewers) {
            LcAlert(
                onDismiss = { showViewers = false },
                title = { Text("Seen by") },
                body = {
                    Column {
                        // The empty-list message and the loop don't conflict: an empty list draws
                        // only the message.
                        if (vm.storyViewers.isEmpty()) Text("Nobody yet.", color = DIM)
                        vm.storyViewers.forEach {
                            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Avatar(it.avatarUrl, it.displayName, 32.dp)
                                Text(it.displayName, color = Color.White, modifier = Modifier.padding(start = 10.dp))
                            }
                        }
                    }
                },
                confirm = { TextButton(onClick = { showViewers = false }) { Text("Done") } },
            )
        }
    }
}

/**
 * Formats epoch milliseconds as hour and minute in the device's zone with no date, so 13:05
 * yesterday and 13:05 today look the same.
 */
internal fun whenText(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"))
