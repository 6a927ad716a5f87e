/*
 * Runs a finger-steered rocket game as one composable. A coroutine started by LaunchedEffect adds
 * sky objects at the right edge, moves them left each tick, tests them against the rocket and
 * updates score, lives and the won and running flags. Positions are kept as fractions of the
 * board, so the loop, the pointer handler that writes the rocket position and the Canvas that
 * reads everything share state without storing pixels. When running turns false the loop stops and
 * an overlay offers restart(), which resets state and starts a new loop.
 */
package com.alvitor.kontroll

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Star count that ends the game as a win; the top bar also shows it as the target.
 */
private const val WIN_STARS = 10

@Composable
fun PlayRocketScreen(profileId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // Created once per composition and shut down in the DisposableEffect's onDispose.
    val speech = remember { ToomasSpeechHelper(context) }

    // Rocket centre as fractions of board width and height; the pointer handler clamps them to
    // 0.10–0.90 horizontally and 0.12–0.90 vertically.
    var rocketX by remember { mutableFloatStateOf(0.22f) }
    var rocketY by remember { mutableFloatStateOf(0.5f) }
    var score by remember { mutableIntStateOf(0) }
    var lives by remember { mutableIntStateOf(3) }
    var running by remember { mutableStateOf(true) }
    var won by remember { mutableStateOf(false) }
    // Wall-clock milliseconds until which rock and cloud hits are ignored and the rocket blinks; 0
    // means no protection.
    var invincibleUntil by remember { mutableStateOf(0L) }
    // Kept as a state holder read and written through .value, so each spawned object gets the next
    // id; restart() does not reset it, so ids keep growing across rounds.
    val nextId = remember { mutableStateOf(1L) }
    val universe = remember { mutableStateListOf<SkyThing>() }
    var board by remember { mutableStateOf(IntSize.Zero) }
    // 28 background dots with x in [0,1) and y in [0,0.85), fixed for the composable's lifetime.
    val starLights = remember {
        List(28) { Offset(Random.nextFloat(), Random.nextFloat() * 0.85f) }
    }
    // Reading this animated value inside the Canvas keeps the draw pass repeating, which also
    // picks up object movement and the blink.
    val flame by rememberInfiniteTransition(label = "flame").animateFloat(
        initialValue = 0.7f,
        targetValue = 1.15f,
        animationSpec = infiniteRepeatable(tween(160), RepeatMode.Reverse),
        label = "f",
    )

    DisposableEffect(Unit) {
        AppLog.screen("play_rocket", "profile=$profileId")
        speech.speakLesson("Juhi raketti sõrmega! Korja tähti ja hoia kivide eest.")
        onDispose { speech.shutdown() }
    }

    // Keyed on running and won, so a game over ends this loop and restart() launches a fresh one.
    // With a 16 ms delay and a spawn every 38 ticks, a new object appears roughly every 0.6 s or a
    // little slower.
    LaunchedEffect(running, won) {
        var tick = 0
        while (running && !won) {
            delay(16)
            tick++
            // uued objektid sageduse järgi
            if (tick % 38 == 0) {
                // Stars take 48% of rolls, rocks 30% and clouds 22%; for example, a roll of 0.5
                // gives ROCK.
                val roll = Random.nextFloat()
                val kind = when {
                    roll < 0.48f -> SkyKind.STAR
                    roll < 0.78f -> SkyKind.ROCK
                    else -> SkyKind.CLOUD
                }
                val id = nextId.value
                nextId.value = id + 1
                // Values outside 0.14–0.88 are clamped, so objects near those edges bunch on the
                // limits.
                val y = Random.nextFloat().coerceIn(0.14f, 0.88f)
                val r = when (kind) {
                    SkyKind.STAR -> 0.034f
                    SkyKind.ROCK -> 0.046f
                    SkyKind.CLOUD -> 0.055f
                }
                // Spawned at x 1.12, past the right edge, so it slides into view.
                universe.add(SkyThing(id, 1.12f, y, kind, r))
            }

            // kiirus kasvab iga korjatud tähega
            val speed = 0.0074f + score * 0.00035f
            val now = System.currentTimeMillis()
            // Collision radius in minDimension units. It is smaller than the drawn rocket, whose
            // body scale is 0.07.
            val rocketR = 0.055f
            val iterator = universe.listIterator()
            while (iterator.hasNext()) {
                val t = iterator.next()
                t.x -= speed
                // Removed once fully past the left edge, so the list only holds live objects.
                if (t.x < -0.12f) {
                    iterator.remove()
                    continue
                }
                val distY = t.y - rocketY
                val distX = t.x - rocketX
                // Distances are taken in pixels over the board's smaller side, as drawing scales
                // radii by minDimension.
                val unit = minOf(board.width, board.height).toFloat()
                // For a 1000×500 board with the rocket at (0.22, 0.5) and a star at (0.30, 0.5),
                // distX becomes 0.08·1000/500 = 0.16. That exceeds 0.034 + 0.055 = 0.089, so there
                // is no hit.
                val hit = kotlin.math.hypot(distX * board.width / unit, distY * board.height / unit) <= t.r + rocketR
                if (!hit) continue
                when (t.kind) {
                    SkyKind.STAR -> {
                        iterator.remove()
                        score += 1
                        // Setting both flags makes the while condition fail on the next pass and
                        // also changes the effect keys.
                        if (score >= WIN_STARS) {
                            won = true
                            running = false
                            speech.speakReact("Jee! Jõudsime tähtede juurde!")
                            AppLog.learn(context, profileId, "rocket", "$score", "win")
                        }
                    }
                    SkyKind.ROCK, SkyKind.CLOUD -> {
                        // While protection lasts, the obstacle stays in the list and keeps
                        // scrolling. The continue skips only this object.
                        if (now < invincibleUntil) continue
                        iterator.remove()
                        lives -= 1
                        // The 900 ms window stops nearby obstacles from costing several lives in
                        // quick succession.
                        invincibleUntil = now + 900L
                        if (lives <= 0) {
                            running = false
                            speech.speakReact("Oi! Proovi uuesti!")
                            AppLog.learn(context, profileId, "rocket", "$score", "fail")
                        } else {
                            speech.speakReact("Hoia eemale!")
                        }
                    }
                }
            }
        }
    }

    // Setting won to false and running to true changes the LaunchedEffect and pointerInput keys,
    // so both restart with the reset state.
    fun restart() {
        universe.clear()
        score = 0
        lives = 3
        won = false
        running = true
        rocketX = 0.22f
        rocketY = 0.5f
        invincibleUntil = 0L
        speech.speakLesson("Uuesti! Korja kümme tähte.")
    }

    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { board = it }
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF0D1B4C), Color(0xFF1A237E), Color(0xFF4A148C), Color(0xFF311B92)),
                ),
            )
            .pointerInput(running) {
                // The handler restarts whenever running changes. While the game is over, events
                // are ignored and the rocket stays put. Only the first pointer steers, and its
                // position divided by the size gives the fractions.
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        if (!running) continue
                        event.changes.firstOrNull()?.let { ch ->
                            val p = ch.position
                            rocketX = (p.x / size.width).coerceIn(0.10f, 0.90f)
                            rocketY = (p.y / size.height).coerceIn(0.12f, 0.90f)
                            ch.consume()
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            starLights.forEachIndexed { i, pt ->
                val tw = if ((i + score * 3) % 4 == 0) 2.6f else 1.6f
                drawCircle(
                    Color.White.copy(alpha = 0.55f + (i % 3) * 0.12f),
                    tw,
                    Offset(pt.x * size.width, pt.y * size.height),
                )
            }
            val w = size.width
            val h = size.height
            universe.forEach { t ->
                val c = Offset(t.x * w, t.y * h)
                // Radius is scaled by minDimension, which matches the unit the loop uses for
                // collisions.
                val r = t.r * size.minDimension
                when (t.kind) {
                    SkyKind.STAR -> drawCollectStar(c, r)
                    SkyKind.ROCK -> drawCircle(Color(0xFF8D6E63), r, c)
                    SkyKind.CLOUD -> {
                        drawCircle(Color.White.copy(alpha = 0.88f), r, c)
                        drawCircle(Color.White.copy(alpha = 0.8f), r * 0.7f, c + Offset(-r * 0.6f, r * 0.1f))
                        drawCircle(Color.White.copy(alpha = 0.8f), r * 0.65f, c + Offset(r * 0.55f, r * 0.15f))
                    }
                }
            }
            // kaitseaja jooksul rakett vilgub
            val blink = System.currentTimeMillis() < invincibleUntil &&
                (System.currentTimeMillis() / 80) % 2 == 0L
            // During protection the rocket is hidden in every other 80 ms slot, which makes it
            // blink.
            if (!blink) {
                drawKidRocket(
                    c = Offset(rocketX * w, rocketY * h),
                    body = size.minDimension * 0.07f,
                    flame = flame,
                )
            }
        }

        PlayGameTopBar(
            "Rakett",
            "⭐ $score / $WIN_STARS   $lives süda",
            onBack,
        )

        // Shown only after a win or a loss. Tapping the card calls restart().
        if (!running) {
            val msg = when {
                won -> "Jõudsime kohale!"
                else -> "Proovi uuesti!"
            }
            Box(
                Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.94f))
                    .clickable { restart() }
                    .padding(horizontal = 28.dp, vertical = 22.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    AnimatedToomasDog(
                        false,
                        size = 92.dp,
                        happy = won,
                    )
                    Text(
                        msg,
                        color = Color(0xFF1A237E),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Puuduta, et lennata jälle",
                        color = Color(0xFF546E7A),
                        fontSize = 15.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}

/**
 * Builds ten vertices 36° apart, starting straight up at -90°. Even vertices use radius r and odd
 * ones 0.42·r, which traces a five-pointed star.
 */
private fun DrawScope.drawCollectStar(c: Offset, r: Float) {
    val path = Path()
    val outer = r
    val inner = r * 0.42f
    for (i in 0 until 10) {
        val angle = Math.toRadians(-90.0 + i * 36.0)
        val rad = if (i % 2 == 0) outer else inner
        val p = Offset(c.x + (cos(angle) * rad).toFloat(), c.y + (sin(angle) * rad).toFloat())
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    path.close()
    drawPath(path, Color(0xFFFFF176))
}

/**
 * Draws a right-facing rocket centred at c, with every size a multiple of body. Shapes are painted
 * in order: flames, wings, hull, then circles, so later ones cover earlier ones.
 */
private fun DrawScope.drawKidRocket(c: Offset, body: Float, flame: Float) {
    // leek
    val flameColor = Color(0xFFFF8A65).copy(alpha = 0.95f)
    val f = Path().apply {
        moveTo(c.x - body * 1.15f, c.y)
        lineTo(c.x - body * 0.35f, c.y - body * 0.28f)
        lineTo(c.x - body * 0.35f, c.y + body * 0.28f)
        close()
    }
    drawPath(f, flameColor)
    drawPath(
        Path().apply {
            // The inner flame tip reaches from 1.015·body behind c (flame 0.7) to 1.2175·body
            // (flame 1.15). At its peak it passes the outer flame's fixed tip at 1.15·body.
            moveTo(c.x - body * (0.7f + flame * 0.45f), c.y)
            lineTo(c.x - body * 0.28f, c.y - body * 0.14f)
            lineTo(c.x - body * 0.28f, c.y + body * 0.14f)
            close()
        },
        Color(0xFFFFF176),
    )
    // tiivad
    val cY = c.y
    // The two wings mirror each other across the centre line, one above it and one below.
    drawPath(
        Path().apply {
            moveTo(c.x - body * 0.2f, cY)
            lineTo(c.x + body * 0.15f, cY - body * 0.72f)
            lineTo(c.x + body * 0.35f, cY)
            close()
        },
        Color(0xFFE53935),
    )
    drawPath(
        Path().apply {
            moveTo(c.x - body * 0.2f, cY)
            lineTo(c.x + body * 0.15f, cY + body * 0.72f)
            lineTo(c.x + body * 0.35f, cY)
            close()
        },
        Color(0xFFE53935),
    )
    // kere
    drawRoundRect(
        Color(0xFFEEEEEE),
        topLeft = Offset(c.x - body * 0.35f, c.y - body * 0.32f),
        size = Size(body * 1.15f, body * 0.64f),
        cornerRadius = CornerRadius(body * 0.28f, body * 0.28f),
    )
    // These circles are drawn over the hull, each offset from c by a fraction of body.
    drawCircle(Color(0xFF29B6F6), body * 0.16f, c + Offset(body * 0.38f, 0f))
    drawCircle(Color(0xFFE39A4A), body * 0.22f, c + Offset(body * 0.05f, -body * 0.02f))
    drawCircle(Color.White, body * 0.07f, c + Offset(body * 0.10f, -body * 0.06f))
    drawCircle(Color(0xFF1B1464), body * 0.035f, c + Offset(body * 0.12f, -body * 0.05f))
}
