/*
 * Renders a music player screen that observes the view model's track list, current track and
 * playing flag, and sends every playback action back through view model calls. On entry it reloads
 * media. While audio read permission is missing it also shows a card that requests the permission
 * and reloads media once the request returns. The now-playing stage holds pulsing circular art, an
 * animated dog, visualizer bars, the title and the transport buttons; it sits beside the track
 * list in landscape and above it in portrait. The current track's list index, found by id, both
 * scrolls the list and highlights the selected row, while taps on rows report list positions.
 */
package com.alvitor.kontroll

import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

    /**
     * Internal, so other screens in the module can read it; here it tints every even-indexed
     * unselected track row.
     */
    internal val MusicSky = Color(0xFF5DB7D9)
    private val MusicSun = Color(0xFFFFD54F)
    private val MusicPlay = Color(0xFF2E9E8F)
    private val MusicPlayDeep = Color(0xFF1F7A6E)
    /**
     * These two alias the shared LearningColors palette, so every text colour on this screen
     * follows changes to that palette.
     */
    internal val MusicInk = LearningColors.ink
    internal val MusicInkSoft = LearningColors.inkSoft

    /**
     * Screen entry point; onBackToHome is called by both header buttons, and all playback changes
     * go through viewModel rather than local state.
     */
    @Composable
    fun BuiltInMusicPlayer(
        viewModel: LauncherViewModel,
        onBackToHome: () -> Unit
    ) {
        // Each collectAsState recomposes the screen when its flow emits, so the list, selection
        // and play button always reflect the view model's latest values.
        val musicFiles by viewModel.musicFiles.collectAsState()
        val currentTrack by viewModel.currentMusicTrack.collectAsState()
        val isPlaying by viewModel.isMusicPlaying.collectAsState()
        // Read once when first composed and remembered; afterwards it is refreshed only inside the
        // permission result callback below, so a permission change made elsewhere is not picked up
        // until this screen is recreated.
        var canReadDeviceMusic by remember { mutableStateOf(viewModel.hasAudioReadPermission()) }
        // The callback ignores the granted/denied map and asks the view model again, then reloads
        // media so newly readable device songs appear without leaving the screen.
        val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            canReadDeviceMusic = viewModel.hasAudioReadPermission()
            viewModel.loadMedia()
        }
        // Keyed on Unit, so it runs once each time the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) { viewModel.loadMedia() }

        val orientation = LocalConfiguration.current.orientation
        val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
        val listState = rememberLazyListState()

        // Recomputed only when the list or current track changes; yields -1 when nothing is
        // playing or the playing track is not in the list, e.g. ids [5, 9, 12] with current id 9
        // give 1, and current id 7 gives -1.
        val currentIndex = remember(musicFiles, currentTrack) {
            musicFiles.indexOfFirst { it.id == currentTrack?.id }
        }
        // Keep the playing track visible in the list.
        LaunchedEffect(currentIndex) {
            // Skipping -1 avoids scrolling when there is no match; the effect restarts whenever
            // the index changes, so switching tracks scrolls to the new row.
            if (currentIndex >= 0) {
                listState.animateScrollToItem(currentIndex.coerceAtLeast(0))
            }
        }

        LearningPlaygroundBackground {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                MusicPlayerHeader(onBack = onBackToHome)
                // The permission card appears only while device music cannot be read; tapping it
                // launches the system request for whatever permissions the view model lists.
                if (!canReadDeviceMusic) {
                    Spacer(Modifier.height(8.dp))
                    Surface(
                        onClick = { audioPermissionLauncher.launch(viewModel.audioReadPermissions()) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        color = Color.White.copy(alpha = 0.78f)
                    ) { ComposableSingletonsMusicPlayerScreen.addPhoneSongsLabel() }
                }
                Spacer(Modifier.height(8.dp))
                // Landscape splits the remaining height into a row with weights 1.05 and 0.95, so
                // the stage gets about 52.5% of the width left after the 14dp gap; portrait stacks
                // the stage at full width above the list.
                if (isLandscape) {
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both layouts pass the same callbacks and state; hasTracks is derived
                        // from the list, so an empty library disables the transport buttons.
                        MusicNowPlayingStage(
                            trackName = currentTrack?.name,
                            isPlaying = isPlaying,
                            hasTracks = musicFiles.isNotEmpty(),
                            onPrevious = { viewModel.playPreviousTrack() },
                            onPlayPause = { viewModel.toggleMusicPlayPause() },
                            onNext = { viewModel.playNextTrack() },
                            modifier = Modifier
                                .weight(1.05f)
                                .fillMaxHeight()
                        )
                        MusicTrackList(
                            musicFiles = musicFiles,
                            currentTrackId = currentTrack?.id,
                            isPlaying = isPlaying,
                            listState = listState,
                            onPlayAt = { viewModel.playMusicAt(it) },
                            modifier = Modifier
                                .weight(0.95f)
                                .fillMaxHeight()
                        )
                    }
                } else {
                    MusicNowPlayingStage(
                        trackName = currentTrack?.name,
                        isPlaying = isPlaying,
                        hasTracks = musicFiles.isNotEmpty(),
                        onPrevious = { viewModel.playPreviousTrack() },
                        onPlayPause = { viewModel.toggleMusicPlayPause() },
                        onNext = { viewModel.playNextTrack() },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(12.dp))
                    // weight(1f) hands the list all the column height left after the header,
                    // permission card and stage, so the list scrolls instead of pushing content
                    // off screen.
                    MusicTrackList(
                        musicFiles = musicFiles,
                        currentTrackId = currentTrack?.id,
                        isPlaying = isPlaying,
                        listState = listState,
                        onPlayAt = { viewModel.playMusicAt(it) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    )
                }
            }
        }
    }

    @Composable
    private fun MusicPlayerHeader(onBack: () -> Unit) {
        // SpaceBetween pins the two buttons to the edges and centres the title between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                onClick = onBack,
                shape = RoundedCornerShape(16.dp),
                color = Color.White.copy(alpha = 0.72f)
            ) { ComposableSingletonsMusicPlayerScreen.backLabel() }
            Text(
                text = "Muusika",
                color = MusicInk,
                fontSize = 26.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                letterSpacing = 0.5.sp
            )
            // This button runs the same onBack as the left one, so both leave the player the same
            // way.
            Surface(
                onClick = onBack,
                shape = RoundedCornerShape(16.dp),
                color = Color.White.copy(alpha = 0.72f)
            ) { ComposableSingletonsMusicPlayerScreen.homeLabel() }
        }
    }

    @Composable
    private fun MusicNowPlayingStage(
        trackName: String?,
        isPlaying: Boolean,
        hasTracks: Boolean,
        onPrevious: () -> Unit,
        onPlayPause: () -> Unit,
        onNext: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // The pulse scales the circular art. When not playing, initial and target are both 1f, so
        // the art holds still; when playing it breathes between 1.0 and 1.04 every 1.2 seconds
        // each way.
        val transition = rememberInfiniteTransition(label = "musicPulse")
        val pulse by transition.animateFloat(
            initialValue = 1f,
            targetValue = if (isPlaying) 1.04f else 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(1200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulse"
        )
        // An explicit track name wins; otherwise the fallback text depends on whether the list has
        // any tracks.
        val title = trackName ?: if (hasTracks) "Vali laul" else "Muusikat ei leitud"

        Column(
            modifier = modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // BoxWithConstraints exposes maxWidth and maxHeight, which size the art to the space
            // the stage actually gets in either orientation.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(heightInStageModifier()),
                contentAlignment = Alignment.Center
            ) {
                // The smallest of three limits wins, e.g. maxWidth 360dp and maxHeight 260dp give
                // 259.2dp, 239.2dp and 280dp, so the art is 239.2dp.
                val artSize = minOf(maxWidth * 0.72f, maxHeight * 0.92f, 280.dp)
                // Scale is applied before clip, so the pulse enlarges the circle without changing
                // its layout size and may overlap neighbours slightly.
                Box(
                    modifier = Modifier
                        .size(artSize)
                        .scale(pulse)
                        .clip(CircleShape)
                        .background(
                            Brush.radialGradient(
                                colors = listOf(
                                    Color(0xFFFFF3B0),
                                    Color(0xFF7EC8E3),
                                    Color(0xFF4FA8C8)
                                )
                            )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Two translucent rings at 42% and 28% of the smaller canvas side, drawn
                        // behind the dog and bars.
                        drawCircle(color = Color.White.copy(alpha = 0.18f), radius = size.minDimension * 0.42f, center = center)
                        drawCircle(color = Color.White.copy(alpha = 0.10f), radius = size.minDimension * 0.28f, center = center)
                    }
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Dog size is 42% of the art, clamped to 88–140dp: 239.2dp art gives about
                        // 100.5dp, 280dp gives 117.6dp, and 150dp art would give 63dp, raised to
                        // 88dp.
                        val dogSize = (artSize.value * 0.42f).coerceIn(88f, 140f).dp
                        AnimatedToomasDog(
                            size = dogSize,
                            isSpeaking = isPlaying
                        )
                        Spacer(Modifier.height(6.dp))
                        MusicVisualizerBars(
                            active = isPlaying,
                            modifier = Modifier
                                .fillMaxWidth(0.55f)
                                .height(28.dp)
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // At most two lines, ending in an ellipsis, so long file names cannot push the
            // controls down.
            Text(
                text = title,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                color = MusicInk,
                fontSize = 22.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Text(
                text = if (isPlaying) "Toomas kuulab koos sinuga" else "Vajuta mängima",
                modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
                color = MusicInkSoft,
                fontSize = 14.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
            )
            // The controls receive hasTracks as enabled, so all three buttons are disabled
            // together when the list is empty.
            MusicTransportControls(
                isPlaying = isPlaying,
                enabled = hasTracks,
                onPrevious = onPrevious,
                onPlayPause = onPlayPause,
                onNext = onNext
            )
        }
    }

    /**
     * In landscape the stage box takes 72% of the available height; in portrait it is a fixed
     * 260dp, which also caps maxHeight in the art size calculation above.
     */
    @Composable
    private fun heightInStageModifier(): Modifier {
        val orientation = LocalConfiguration.current.orientation
        return if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Modifier.fillMaxHeight(0.72f)
        } else {
            Modifier.height(260.dp)
        }
    }

    /**
     * Five bars, each with its own range and cycle length (380–520ms), so they drift out of step
     * and look uneven; they keep animating even when inactive, and only the idle factor flattens
     * them.
     */
    @Composable
    private fun MusicVisualizerBars(active: Boolean, modifier: Modifier = Modifier) {
        val transition = rememberInfiniteTransition(label = "viz")
        val t1 by transition.animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(420, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "b1"
        )
        val t2 by transition.animateFloat(
            initialValue = 0.55f,
            targetValue = 0.95f,
            animationSpec = infiniteRepeatable(
                animation = tween(520, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "b2"
        )
        val t3 by transition.animateFloat(
            initialValue = 0.4f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(380, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "b3"
        )
        val t4 by transition.animateFloat(
            initialValue = 0.5f,
            targetValue = 0.9f,
            animationSpec = infiniteRepeatable(
                animation = tween(460, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "b4"
        )
        val t5 by transition.animateFloat(
            initialValue = 0.3f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(500, easing = LinearEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "b5"
        )
        // Multiplies every bar height: 1 while playing, 0.22 when stopped, eased over 280ms so
        // bars shrink smoothly rather than snapping.
        val idle by animateFloatAsState(
            targetValue = if (active) 1f else 0.22f,
            animationSpec = tween(280),
            label = "idle"
        )
        val levels = listOf(t1, t2, t3, t4, t5)
        // Geometry is worked out from the canvas size, so the bars fill whatever size the caller's
        // modifier gives.
        Canvas(modifier = modifier) {
            val barCount = levels.size
            // The gap is 8% of the width, and the rest is shared evenly: at 200px wide the gap is
            // 16px and each bar is (200 − 64) / 5 = 27.2px, so bar 2 starts at x = 2 × 43.2 =
            // 86.4px.
            val gap = size.width * 0.08f
            val barWidth = (size.width - gap * (barCount - 1)) / barCount
            levels.forEachIndexed { index, level ->
                val height = size.height * (0.82f * level + 0.18f) * idle
                val x = index * (barWidth + gap)
                // Centres each bar vertically, so bars grow up and down from the middle line.
                val y = (size.height - height) / 2f
                drawRoundRect(
                    color = MusicSun.copy(alpha = 0.92f),
                    topLeft = Offset(x, y),
                    size = Size(barWidth, height),
                    cornerRadius = CornerRadius(barWidth / 2f, barWidth / 2f)
                )
            }
        }
    }

    @Composable
    private fun MusicTransportControls(
        isPlaying: Boolean,
        enabled: Boolean,
        onPrevious: () -> Unit,
        onPlayPause: () -> Unit,
        onNext: () -> Unit
    ) {
        // SpaceEvenly spreads the three buttons evenly across the full width, with the larger play
        // button in the middle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            MusicRoundButton(
                onClick = onPrevious,
                enabled = enabled,
                size = 64.dp,
                color = Color.White.copy(alpha = 0.82f)
            ) { ComposableSingletonsMusicPlayerScreen.previousIcon() }
            // The play button is larger, and its colour and icon both switch on isPlaying, so it
            // shows the action a tap will take.
            MusicRoundButton(
                onClick = onPlayPause,
                enabled = enabled,
                size = 88.dp,
                color = if (isPlaying) MusicPlayDeep else MusicPlay
            ) {
                Icon(
                    imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying) "Paus" else "Mängi",
                    modifier = Modifier.size(48.dp),
                    tint = Color.White
                )
            }
            MusicRoundButton(
                onClick = onNext,
                enabled = enabled,
                size = 64.dp,
                color = Color.White.copy(alpha = 0.82f)
            ) { ComposableSingletonsMusicPlayerScreen.nextIcon() }
        }
    }

    @Composable
    private fun MusicRoundButton(
        onClick: () -> Unit,
        enabled: Boolean,
        size: androidx.compose.ui.unit.Dp,
        color: Color,
        content: @Composable () -> Unit
    ) {
        // With enabled false, the Surface ignores taps, which is how an empty library blocks the
        // controls.
        Surface(
            onClick = onClick,
            modifier = Modifier.size(size),
            enabled = enabled,
            shape = CircleShape,
            color = color,
            shadowElevation = 4.dp
        ) {
            // Fills the circle and centres content, so icons of any size sit in the middle of the
            // button.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                content()
            }
        }
    }

    @Composable
    private fun MusicTrackList(
        musicFiles: List<MediaFile>,
        currentTrackId: Long?,
        isPlaying: Boolean,
        listState: androidx.compose.foundation.lazy.LazyListState,
        onPlayAt: (Int) -> Unit,
        modifier: Modifier = Modifier
    ) {
        Column(modifier = modifier) {
            Text(
                text = "Minu laulud",
                modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
                color = MusicInk,
                fontSize = 16.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold
            )
            // With no tracks, a static message replaces the list, and listState is not attached to
            // any LazyColumn until tracks arrive.
            if (musicFiles.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Muusikat ei leitud.\nLisa laule telefoni või tahvlisse.",
                        modifier = Modifier.padding(24.dp),
                        color = MusicInkSoft,
                        fontSize = 15.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color.White.copy(alpha = 0.55f)),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)
                ) {
                    // Keying by id keeps each row's scale animation tied to its track when the
                    // list changes; Compose requires these keys to be unique, so two tracks
                    // sharing an id would fail.
                    itemsIndexed(musicFiles, key = { _, item -> item.id }) { index, track ->
                        val selected = track.id == currentTrackId
                        // Per-row animation: the selected row grows to 1.02 over 220ms and shrinks
                        // back when it loses selection.
                        val cardScale by animateFloatAsState(
                            targetValue = if (selected) 1.02f else 1f,
                            animationSpec = tween(220),
                            label = "track${track.id}"
                        )
                        // Taps report the row's position, not its id, so the view model resolves
                        // the track by index into the same list this screen shows.
                        Surface(
                            onClick = { onPlayAt(index) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .scale(cardScale),
                            shape = RoundedCornerShape(18.dp),
                            color = if (selected) Color.White.copy(alpha = 0.94f)
                            else if (index % 2 == 0) MusicSky.copy(alpha = 0.55f)
                            else Color.White.copy(alpha = 0.72f),
                            shadowElevation = if (selected) 5.dp else 1.dp
                        ) { MusicTrackItemContent(musicFiles, currentTrackId, isPlaying, onPlayAt)(this@itemsIndexed, index) }
                    }
                }
            }
        }
    }
