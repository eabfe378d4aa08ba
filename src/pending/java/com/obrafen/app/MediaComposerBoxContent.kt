/*
 * Renders the media composer's preview area inside a BoxWithConstraints: a fitted still preview, a
 * video player overlay whose tap toggles playback within the trim window, a play badge while
 * paused, and, for non-video media, a drawing canvas laid exactly over the letterboxed image. All
 * mutable state (trim bounds, drawing mode, pen settings, the in-progress point list and committed
 * strokes) is passed in and shared with the caller, which sees each change here. Pointer handlers
 * store points as 0–1 fractions of the displayed image, and paintStroke scales them back to canvas
 * pixels on each draw. Without a preview bitmap only an icon and the draft name are shown.
 */
package com.obrafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

// 미디어 컴포저의 미리보기·재생·드로잉 영역.
internal class MediaComposerBoxContent(
    private val draft: MediaDraft,
    private val vplayer: ExoPlayer?,
    private val tStart: MutableState<Long>,
    private val tEnd: MutableState<Long>,
    private val drawing: MutableState<Boolean>,
    private val current: SnapshotStateList<Pair<Float, Float>>,
    private val strokes: SnapshotStateList<DrawStroke>,
    private val penColor: MutableState<Color>,
    private val penWidth: MutableState<Float>,
    private val playing: MutableState<Boolean>,
) {
    /**
     * Takes the enclosing BoxWithConstraintsScope so maxWidth and maxHeight give the container
     * bounds; every size and margin below is recomputed from them on each recomposition.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        with(scope) {
            val m = draft
            val bmp = m.preview
            if (bmp != null) {
                // dp↔px 변환은 LocalDensity 컨텍스트에서만 — BoxWithConstraintsScope는 DensityScope 노출 안 함.
                val density = LocalDensity.current
                val containerW = with(density) { maxWidth.toPx() }
                val containerH = with(density) { maxHeight.toPx() }
                // 비율 유지(Fit)로 표시될 bmp 크기와 좌우·상하 여백.
                val fitScale = minOf(containerW / bmp.width, containerH / bmp.height)
                // Example: a 1000×800 px container and a 2000×1000 bitmap give fitScale = min(0.5,
                // 0.8) = 0.5, so the display is 1000×500, drawAreaLeft is 0 and drawAreaTop is
                // 150.
                val displayW = bmp.width * fitScale
                val displayH = bmp.height * fitScale
                val drawAreaLeft = (containerW - displayW) / 2f
                val drawAreaTop = (containerH - displayH) / 2f
                // Bitmap→ImageBitmap 변환은 비쌈 — 같은 bmp instance면 재변환 skip.
                val imgBmp = remember(bmp) { bmp.asImageBitmap() }
                // ContentScale.Fit centres the bitmap with the same margins computed above, which
                // is what lets the drawing layer line up with the visible image.
                Image(bitmap = imgBmp, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                if (m.isVideo() && vplayer != null) {
                    // No update lambda is given, so the player is assigned only when the view is
                    // first created.
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                this.player = vplayer
                                useController = false
                                // A transparent shutter lets the preview Image underneath stay
                                // visible until the player renders a frame.
                                setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                    // 비디오 위 탭 → 재생/일시정지 토글.
                    // indication null로 클릭 시 ripple 없음 — 클릭은 정상 동작, ripple 시각만 제거.
                    Box(
                        Modifier.fillMaxSize().clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {
                            // The toggle reads the player's own isPlaying rather than the playing
                            // state, so it acts on the player's actual state.
                            if (vplayer.isPlaying) {
                                vplayer.pause()
                            } else {
                                // 트림 구간 밖 위치면 구간 시작으로 seek
                                if (vplayer.currentPosition < tStart.value || vplayer.currentPosition >= tEnd.value) {
                                    // tEnd counts as outside the window: with tStart 2000 and tEnd
                                    // 5000, a position of 5000 seeks back to 2000, while 4999
                                    // resumes in place.
                                    vplayer.seekTo(tStart.value)
                                }
                                vplayer.play()
                            }
                        },
                    )
                }
                // 재생 버튼 — 일시정지 상태에서 영상 중앙에 표시(원형 + 흰 아이콘). 재생 중엔 자동 사라짐.
                if (m.isVideo() && !playing.value) {
                    // Visibility follows the caller-supplied playing state, not vplayer.isPlaying,
                    // so the badge is only as current as whoever updates that state.
                    Box(
                        Modifier.align(Alignment.Center).size(64.dp).clip(CircleShape)
                            .background(Color(0x99000000)),
                        contentAlignment = Alignment.Center,
                    ) {
                        SvgIcon(LcIcons.play, size = 26.dp, tint = Color.White)
                    }
                }
                // Drawing is offered only for still images; videos get no canvas or pen handlers.
                if (!m.isVideo()) {
                    // 드로잉 레이어 — bmp 영역에 정확히 겹치도록 offset+size로 배치
                    val displayWDp = with(density) { displayW.toDp() }
                    val displayHDp = with(density) { displayH.toDp() }
                    // 여백 값이 바뀔 때만 offset 람다를 새로 만든다.
                    val drawAreaOffset: Density.() -> IntOffset = remember(drawAreaLeft, drawAreaTop) {
                        { IntOffset(drawAreaLeft.toInt(), drawAreaTop.toInt()) }
                    }
                    // 좌표는 표시 영역 대비 0~1 비율로 저장.
                    val drawModifier = Modifier.offset(drawAreaOffset).size(displayWDp, displayHDp)
                        .pointerInput(drawing.value, penColor.value, penWidth.value, displayW, displayH) {
                            // 펜 드래그 → 현재 stroke에 점 추가, 끝나면 확정
                            if (!drawing.value) return@pointerInput
                            // The pointerInput keys restart this block whenever drawing mode, pen
                            // colour, pen width or the display size changes. While drawing is off,
                            // it returns at once and handles no pointer events.
                            detectDragGestures(
                                onDragStart = { start ->
                                    current.clear()
                                    current.add(start.x / displayW to start.y / displayH)
                                },
                                onDragEnd = {
                                    strokes.add(DrawStroke(current.toList(), penColor.value.toArgb(), penWidth.value))
                                    current.clear()
                                },
                            ) { change, _ ->
                                change.consume()
                                // Example: with displayW 1000, a pointer at x = 250 stores 0.25.
                                // Positions are not clamped, so a drag that leaves the image area
                                // stores values below 0 or above 1.
                                current.add(change.position.x / displayW to change.position.y / displayH)
                            }
                        }
                        .pointerInput(drawing.value, penColor.value, penWidth.value, displayW, displayH) {
                            // 펜 탭 → 점 하나짜리 stroke 확정
                            if (!drawing.value) return@pointerInput
                            // A separate pointerInput lets a press without drag become a one-point
                            // stroke, which paintStroke renders as a dot.
                            detectTapGestures { pos ->
                                strokes.add(
                                    DrawStroke(
                                        listOf(pos.x / displayW to pos.y / displayH),
                                        penColor.value.toArgb(),
                                        penWidth.value,
                                    ),
                                )
                            }
                        }
                    // drawScope는 strokes/current/penColor/penWidth 변화 시만 새 instance — recompose 재사용.
                    val drawScope: (DrawScope.() -> Unit) = remember(
                        strokes, current, penColor, penWidth,
                    ) {
                        {
                            // Committed strokes are painted in insertion order, so later strokes
                            // cover earlier ones; each keeps the colour and width it was committed
                            // with.
                            strokes.forEach { stroke ->
                                paintStroke(stroke.points, Color(stroke.color), stroke.width)
                            }
                            // The in-progress stroke is painted last, with the live pen settings.
                            // Reading these snapshot values inside onDraw triggers a redraw when
                            // they change.
                            paintStroke(current, penColor.value, penWidth.value)
                        }
                    }
                    // The canvas is sized to displayW × displayH, so size inside paintStroke
                    // equals the displayed image area and fractions map straight to pixels.
                    Canvas(drawModifier, onDraw = drawScope)
                }
            } else {
                // 미리보기 없음
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Fallback when the draft has no preview bitmap: the icon is chosen by media
                    // type and shown above the draft name.
                    SvgIcon(if (m.isVideo()) LcIcons.video else LcIcons.image, size = 48.dp, tint = Lc.muted)
                    Text(m.name, fontSize = 14.sp, color = Lc.muted, modifier = Modifier.padding(top = 8.dp))
                }
            }
        }
    }

    /** Stroke 그리기 (현재 그리는 중 + 확정). 점 1개면 원, 2개 이상이면 선. */
    private fun DrawScope.paintStroke(points: List<Pair<Float, Float>>, color: Color, widthFrac: Float) {
        // current is empty between strokes, so this skips drawing when no stroke is in progress.
        if (points.isEmpty()) return
        // Example: widthFrac 0.01 on an 800 px wide canvas gives an 8 px stroke. Thickness follows
        // only the width, so it stays proportional on any screen.
        val w = widthFrac * size.width  // 컨테이너 폭 대비 펜 두께
        if (points.size == 1) {
            // Radius w/2 makes a tap dot the same diameter as a line drawn with this width.
            drawCircle(
                color = color,
                radius = w / 2f,
                center = Offset(points[0].first * size.width, points[0].second * size.height),
            )
            return
        }
        // Consecutive points are joined by straight segments; round caps and joins hide gaps and
        // corners between sparse drag samples.
        val path = Path()
        path.moveTo(points[0].first * size.width, points[0].second * size.height)
        for (i in 1 until points.size) {
            val (fx, fy) = points[i]
            path.lineTo(fx * size.width, fy * size.height)
        }
        drawPath(path, color, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }

}
