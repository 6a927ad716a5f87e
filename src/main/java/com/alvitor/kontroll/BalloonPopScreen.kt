/*
 * Runs a timed balloon-popping round. A spawner coroutine adds randomly shaped balloons to a
 * shared list, each FloatingBalloon animates its own rise and reports back through onPop or
 * onMissed, and BalloonPopScreen removes it from that list. A pop scores only if the balloon is
 * still listed and the round is not finished; it then adds one stored point and logs the pop.
 * Three effects keyed on roundKey run the spoken prompt, the countdown and the spawner, so
 * incrementing roundKey restarts all of them together. When the countdown ends, the list is
 * cleared and an overlay offers another round or leaving.
 */
package com.alvitor.kontroll

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * Each new balloon picks one of these body colours at random, and darken derives the knot colour
 * from it.
 */
private val BalloonPalette = listOf(
    Color(0xFFEF5350),
    Color(0xFF42A5F5),
    Color(0xFFFFCA28),
    Color(0xFF66BB6A),
    Color(0xFFAB47BC),
    Color(0xFFFF7043),
    Color(0xFF26C6DA)
)

/**
 * Length of a round in countdown ticks; the timer waits one second per tick, so a round lasts
 * about forty seconds.
 */
private const val ROUND_SECONDS = 40
/**
 * A cheer is spoken whenever the running score is a multiple of this, so at 5, 10, 15 and so on.
 */
private const val CHEER_EVERY = 5
/**
 * Cap on balloons alive at once; while the list holds this many, the spawner skips adding but
 * keeps its pacing delay.
 */
private const val MAX_BALLOONS = 5

private val CheerLines = listOf("Tubli!", "Veel üks!", "Super!", "Hästi!", "Jee!")

@Composable
fun BalloonPopScreen(profileId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on profileId so a different profile gets its own manager; speech and sfx live for the
    // whole screen and are freed in the DisposableEffect below.
    val progress = remember(profileId) { LearningProgressManager(context, profileId) }
    val speech = remember { ToomasSpeechHelper(context) }
    val sfx = remember { DrawSfx(context) }

    var isSpeaking by remember { mutableStateOf(false) }
    var roundKey by remember { mutableIntStateOf(0) }
    var score by remember { mutableIntStateOf(0) }
    var secondsLeft by remember { mutableIntStateOf(ROUND_SECONDS) }
    var finished by remember { mutableStateOf(false) }
    // Seeded from stored points and re-read after each pop and reset, so the badge shows the saved
    // total rather than a local sum.
    var totalPoints by remember { mutableIntStateOf(progress.getPoints()) }
    // Never reset between rounds, so balloon ids keep growing and stay unique for key() and
    // removeBalloonById.
    var nextId by remember { mutableLongStateOf(1L) }

    // Shared by the spawner, the round end and both balloon callbacks; removals go through
    // removeBalloonById or clear.
    val balloons = remember { mutableStateListOf<BalloonSpec>() }
    var happyToomas by remember { mutableStateOf(false) }

    // roundKey is bumped last so the relaunched round effects read the already reset secondsLeft
    // and finished.
    fun resetRound() {
        score = 0
        secondsLeft = ROUND_SECONDS
        finished = false
        balloons.clear()
        happyToomas = false
        totalPoints = progress.getPoints()
        roundKey++
    }

    // Returns false when the balloon is already gone (missed, popped or cleared at round end);
    // onPop relies on this so one balloon never scores twice.
    fun removeBalloonById(id: Long): Boolean {
        val idx = balloons.indexOfFirst { it.id == id }
        if (idx < 0) return false
        balloons.removeAt(idx)
        return true
    }

    fun onPop(balloon: BalloonSpec) {
        // A pop animation can finish after the round ended and cleared the list, and then nothing
        // is scored.
        if (!finished && removeBalloonById(balloon.id)) {
            sfx.balloonPop()
            score++
            progress.addPoints(1)
            totalPoints = progress.getPoints()
            AppLog.learn(context, profileId, "balloons", balloon.id.toString(), "pop", "score=$score")
            // With CHEER_EVERY at 5, scores 5 and 10 cheer while 6 to 9 do not.
            if (score % CHEER_EVERY == 0) {
                happyToomas = true
                speech.speakReact(CheerLines.random())
            }
        }
    }

    // Routes speaking state into isSpeaking for the dog animation, and frees speech and sound when
    // the screen leaves composition.
    DisposableEffect(Unit) {
        AppLog.screen("balloons", "profile=$profileId")
        speech.onSpeakingChanged = { isSpeaking = it }
        onDispose {
            speech.shutdown()
            sfx.release()
        }
    }

    // Keyed on the flag itself: setting it true starts a 900 ms timer that clears it, and setting
    // it true again while already true does not restart that timer.
    LaunchedEffect(happyToomas) {
        if (happyToomas) {
            delay(900)
            happyToomas = false
        }
    }

    LaunchedEffect(roundKey) {
        delay(350)
        speech.speakReact("Lase õhupalle!")
    }

    // Counts down once per second; resetRound cancels and relaunches this through roundKey. The
    // !finished check makes the end-of-round steps run once per round.
    LaunchedEffect(roundKey) {
        while (secondsLeft > 0 && !finished) {
            delay(1000)
            secondsLeft--
        }
        if (!finished) {
            finished = true
            balloons.clear()
            AppLog.learn(context, profileId, "balloons", "round", "end", "score=$score")
            // The dog only looks happy at the end if at least one balloon was popped.
            happyToomas = score > 0
            speech.speakReact(if (score == 0) "Oo! Proovi uuesti!" else "Said $score punkti!")
        }
    }

    // While the round runs, adds a balloon every 380 to 719 ms. Its xFrac lands in 0.08 to 0.82 of
    // the width, its size is 64 to 89 dp, its rise takes 4800 to 7599 ms, and its wobble amplitude
    // is 8 up to 26 px.
    LaunchedEffect(roundKey) {
        while (!finished) {
            if (balloons.size < MAX_BALLOONS) {
                balloons.add(
                    BalloonSpec(
                        id = nextId++,
                        xFrac = Random.nextFloat().coerceIn(0.08f, 0.82f),
                        color = BalloonPalette.random(),
                        sizeDp = Random.nextInt(64, 90).toFloat(),
                        riseMs = Random.nextInt(4800, 7600),
                        wobble = Random.nextFloat() * 18f + 8f
                    )
                )
            }
            val delayMs = Random.nextLong(380, 720)
            delay(delayMs)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF81D4FA),
                        Color(0xFFB3E5FC),
                        Color(0xFFE1F5FE),
                        Color(0xFFFFF8E1)
                    )
                )
            )
    ) {
        // Gradient strip along the bottom edge, behind the playfield.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(listOf(Color(0x004CAF50), Color(0xAA81C784), Color(0xFF66BB6A)))
                )
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    onClick = onBack,
                    shape = RoundedCornerShape(14.dp),
                    color = Color.Black.copy(alpha = 0.22f),
                    content = ComposableSingletonsBalloonPopScreen.backLabel
                )
                Text("Õhupallid", color = LearningColors.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                PointsBadge(totalPoints)
            }

            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("⭐ $score", color = LearningColors.ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = Color.White.copy(alpha = 0.85f)
                ) {
                    Text(
                        "⏱ $secondsLeft s",
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                        color = LearningColors.inkSoft,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The happy pose follows happyToomas, which cheers and the round end set.
                AnimatedToomasDog(
                    isSpeaking = isSpeaking,
                    size = 72.dp,
                    happy = happyToomas
                )
            }

            // Takes the height left under the header, and its constraints give the pixel bounds
            // the balloons travel in.
            BoxWithConstraints(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) {
                // These are pixels, matching the pixel units of the graphicsLayer translation
                // inside FloatingBalloon.
                val maxW = constraints.maxWidth.toFloat()
                val maxH = constraints.maxHeight.toFloat()

                // Iterates the copy made by toList and wraps each balloon in key(id), so its
                // remembered animation state stays with it when earlier balloons are removed.
                balloons.toList().forEach { balloon ->
                    key(balloon.id) {
                        FloatingBalloon(
                            balloon = balloon,
                            maxW = maxW,
                            maxH = maxH,
                            onPop = { onPop(balloon) },
                            onMissed = {
                                removeBalloonById(balloon.id)
                            }
                        )
                    }
                }
            }
        }

        // Shown once the timer has ended the round, by which time the balloon list is already
        // empty.
        if (finished) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000)),
                contentAlignment = Alignment.Center
            ) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .padding(16.dp),
                    shape = RoundedCornerShape(28.dp),
                    color = Color(0xFFFFF8E7),
                    shadowElevation = 8.dp
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The dog is happy here regardless of score.
                        AnimatedToomasDog(isSpeaking = isSpeaking, size = 110.dp, happy = true)
                        Spacer(Modifier.height(8.dp))
                        Text(
                            if (score == 0) "Oo!" else "Said $score punkti!",
                            color = LearningColors.ink,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center
                        )
                        Text(
                            "Kokku $totalPoints punkti",
                            color = LearningColors.inkSoft,
                            fontSize = 16.sp,
                            modifier = Modifier.padding(top = 4.dp)
                        )
                        Spacer(Modifier.height(18.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Playing again zeroes the score, re-reads totalPoints from storage
                            // and restarts the round effects.
                            Surface(
                                onClick = { resetRound() },
                                shape = RoundedCornerShape(18.dp),
                                color = Color(0xFF66BB6A),
                                content = ComposableSingletonsBalloonPopScreen.againLabel
                            )
                            Surface(
                                onClick = onBack,
                                shape = RoundedCornerShape(18.dp),
                                color = Color(0xFF42A5F5),
                                content = ComposableSingletonsBalloonPopScreen.doneLabel
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Animates one balloon from its own remembered state: rise goes from 0 to 1 over riseMs and sets
 * the position, a tap starts a 140 ms shrink, and the balloon reports back through onPop after a
 * tap or onMissed when the rise completes untapped.
 */
@Composable
private fun FloatingBalloon(
    balloon: BalloonSpec,
    maxW: Float,
    maxH: Float,
    onPop: () -> Unit,
    onMissed: () -> Unit
) {
    // State is keyed on balloon.id so it starts fresh if this slot ever shows another balloon.
    val rise = remember(balloon.id) { Animatable(0f) }
    var popping by remember(balloon.id) { mutableStateOf(false) }
    val popScale = remember(balloon.id) { Animatable(1f) }

    LaunchedEffect(balloon.id) {
        rise.animateTo(1f, tween(balloon.riseMs, easing = LinearEasing))
        // A balloon tapped while still rising leaves its removal to the pop path.
        if (!popping) onMissed()
    }

    val t = rise.value
    // Rises from just below the bottom edge to above the top edge.
    val baseY = (1.05f - 1.15f * t) * maxH
    // sin(4πt) makes two full swings over the rise, moving up to balloon.wobble pixels to either
    // side.
    val wobble = sin(PI.toFloat() * t * 4f) * balloon.wobble
    val baseX = balloon.xFrac * maxW + wobble
    // During a pop the scale falls from 1 to 0 and also drives alpha, so the balloon shrinks and
    // fades together.
    val scale = if (popping) popScale.value.coerceIn(0f, 1f) else 1f

    Box(
        modifier = Modifier
            .graphicsLayer {
                translationX = baseX
                translationY = baseY
                scaleX = scale
                scaleY = scale
                alpha = scale
            }
            .size(balloon.sizeDp.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = !popping
            ) { popping = true },
        contentAlignment = Alignment.Center
    ) {
        // Shapes are placed by fractions of the box, so they scale with sizeDp; the body oval is
        // 78% by 72% of the box, centred at 42% of its height.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val bodyW = w * 0.78f
            val bodyH = h * 0.72f
            val cx = w / 2f
            val cy = h * 0.42f

            // The string is drawn first so the body covers its top end; it runs from just under
            // the body to near the bottom of the box.
            drawLine(
                color = Color(0xFF5D4037).copy(alpha = 0.55f),
                start = Offset(cx, cy + bodyH * 0.42f),
                end = Offset(cx, h * 0.96f),
                strokeWidth = w * 0.035f
            )

            drawOval(
                color = balloon.color,
                topLeft = Offset(cx - bodyW / 2f, cy - bodyH / 2f),
                size = Size(bodyW, bodyH)
            )
            drawOval(
                color = Color.White.copy(alpha = 0.35f),
                topLeft = Offset(cx - bodyW * 0.28f, cy - bodyH * 0.32f),
                size = Size(bodyW * 0.28f, bodyH * 0.22f)
            )

            // Small triangle under the body, filled with the body colour darkened by 15%.
            val knot = androidx.compose.ui.graphics.Path().apply {
                moveTo(cx, cy + bodyH * 0.38f)
                lineTo(cx - w * 0.06f, cy + bodyH * 0.52f)
                lineTo(cx + w * 0.06f, cy + bodyH * 0.52f)
                close()
            }
            drawPath(knot, balloon.color.darken(0.15f))
            // Outline in the body colour, drawn last so it sits over the top of the knot.
            drawOval(
                color = balloon.color,
                topLeft = Offset(cx - bodyW / 2f, cy - bodyH / 2f),
                size = Size(bodyW, bodyH),
                style = Stroke(width = w * 0.02f)
            )
        }
    }

    // Keyed on popping, so it starts once when the balloon is tapped; onPop runs only after the
    // 140 ms shrink finishes.
    LaunchedEffect(popping) {
        if (popping) {
            popScale.animateTo(0f, tween(140))
            onPop()
        }
    }
}

/**
 * Scales each channel by 1 - amount and keeps alpha; a red of 0.8 with amount 0.15 becomes 0.68,
 * and the clamp keeps results within 0 to 1 when amount falls outside 0 to 1.
 */
private fun Color.darken(amount: Float): Color = Color(
    red = (red * (1f - amount)).coerceIn(0f, 1f),
    green = (green * (1f - amount)).coerceIn(0f, 1f),
    blue = (blue * (1f - amount)).coerceIn(0f, 1f),
    alpha = alpha
)
