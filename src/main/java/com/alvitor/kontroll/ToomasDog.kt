/*
 * Draws an animated cartoon dog on a Compose Canvas, optionally wearing cosmetic accessories.
 * AnimatedToomasDog picks a mood from its flags and runs one infinite transition with several
 * float channels. It turns those channels into pose values and hands them to drawToomasCharacter,
 * which paints the figure back to front inside nested bounce, breathing and head-tilt transforms.
 * The outfit comes from the caller or, when null, from the cosmetics equipped for the current
 * profile; withTryOn and soloCosmetic build preview outfits. In lite mode with an idle mood, the
 * transition is skipped and one fixed pose is drawn.
 */
package com.alvitor.kontroll

import android.content.Context
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI

/**
 * Shared palette, written as ARGB hex literals, used by the drawing helpers below.
 */
private val Fur = Color(0xFFE39A4A)
private val FurDark = Color(0xFFB86E28)
private val FurMid = Color(0xFFD4893A)
private val FurLight = Color(0xFFFFE0B5)
private val EarInner = Color(0xFFFF9EBC)
private val Nose = Color(0xFF2C1810)
private val EyeWhite = Color(0xFFFFFFFF)
private val EyePupil = Color(0xFF1B1464)
private val Cheek = Color(0xFFFF8A80)
private val Collar = Color(0xFF29B6F6)
private val Tag = Color(0xFFFFEE58)
private val Tongue = Color(0xFFFF6B8A)
private val Mouth = Color(0xFF4E342E)

@Composable
fun rememberToomasCosmetics(profileId: String? = null): ToomasCosmetics {
    val context = LocalContext.current
    val profile = profileId
        ?: context.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)
            .getString("current_profile_id", "default") ?: "default"
    // The manager is remembered per profile and rebuilt only when the profile changes, but
    // equippedCosmetics() runs again on every recomposition.
    val progress = remember(profile) { LearningProgressManager(context, profile) }
    return progress.equippedCosmetics()
}

/**
 * Lays one item over an existing outfit and keeps the other items. Scarf and fancy collar exclude
 * each other: trying on "scarf" with fancyCollar = true gives scarf = true, fancyCollar = false. A
 * null, blank or unknown id returns the receiver unchanged.
 */
fun ToomasCosmetics.withTryOn(itemId: String?): ToomasCosmetics {
    if (itemId.isNullOrBlank()) return this
    return when (itemId) {
        "hat" -> copy(hat = true)
        "shades" -> copy(shades = true)
        "bow" -> copy(bow = true)
        "scarf" -> copy(scarf = true, fancyCollar = false)
        "collar" -> copy(fancyCollar = true, scarf = false)
        else -> this
    }
}

/**
 * Builds an outfit holding only the named item, with every other field at its constructor default.
 * An unknown id gives the default-constructed outfit.
 */
fun soloCosmetic(itemId: String): ToomasCosmetics =
    when (itemId) {
        "hat" -> ToomasCosmetics(hat = true)
        "shades" -> ToomasCosmetics(shades = true)
        "bow" -> ToomasCosmetics(bow = true)
        "scarf" -> ToomasCosmetics(scarf = true)
        "collar" -> ToomasCosmetics(fancyCollar = true)
        else -> ToomasCosmetics()
    }

/**
 * Speaking takes priority over happy when picking the mood. Every pose value is derived from the
 * transition channels and then drawn, so the Canvas changes on each animation frame.
 */
@Composable
fun AnimatedToomasDog(
    isSpeaking: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 88.dp,
    happy: Boolean = false,
    cosmetics: ToomasCosmetics? = null,
    lite: Boolean = false
) {
    // When the caller passes no outfit, the one equipped for the stored profile is used.
    val wear = cosmetics ?: rememberToomasCosmetics()
    val mood = when {
        isSpeaking -> ToomasMood.Speaking
        happy -> ToomasMood.Happy
        else -> ToomasMood.Idle
    }
    // Lite idle draws a frozen pose and returns before any transition is created. The pose uses
    // the idle bounce amplitude and mouth opening, with fixed breath, tail and tilt values.
    if (lite && mood == ToomasMood.Idle) {
        Canvas(modifier.size(size)) {
            drawToomasCharacter(
                wear = wear,
                mood = ToomasMood.Idle,
                bounceY = 0f,
                bounceAmp = 4f,
                breathScale = 1.02f,
                eyeOpen = 1f,
                mouthOpen = 0.16f,
                tailAngle = 8f,
                lookX = 0f,
                lookY = 0f,
                tiltDeg = 2f,
                pawLift = 0f,
                earWiggle = 0f,
                sparkle = 0f
            )
        }
        return
    }

    // One transition drives every channel below. Several durations depend on mood, so a mood
    // change replaces those specs.
    val t = rememberInfiniteTransition(label = "toomasDog")

    // Reverses between 0 and 1; it is used as sin(breath * PI), which peaks at breath = 0.5.
    val breath by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (mood == ToomasMood.Speaking) 520 else 1600,
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breath"
    )
    // Restarts each cycle; only the positive half of sin(2π·bounce) is used, so the dog hops in
    // the first half of the cycle and rests in the second.
    val bounce by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (mood == ToomasMood.Speaking) 420 else 1100,
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "bounce"
    )
    // A linear 2.8 s clock; eyeOpen closes the eyes only inside a short window near its end.
    val blink by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "blink"
    )
    // Sweeps between -1 and 1 and back; the swing in degrees is set per mood in tailSwing.
    val tail by t.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = when (mood) {
                    ToomasMood.Idle -> 480
                    ToomasMood.Speaking -> 220
                    ToomasMood.Happy -> 220
                },
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "tail"
    )
    // A fast 140 ms flap that feeds the mouth only while speaking.
    val talk by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(140),
            repeatMode = RepeatMode.Reverse
        ),
        label = "talk"
    )
    // Passed to the drawing as-is and turned there into ±8° ear rotations.
    val earWiggle by t.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "ear"
    )
    // A 4.2 s linear clock that drives both the stepped horizontal gaze and the vertical sine
    // drift.
    val look by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(4200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "look"
    )
    // Sweeps between -1 and 1; tiltDeg scales it to degrees.
    val headTilt by t.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400),
            repeatMode = RepeatMode.Reverse
        ),
        label = "tilt"
    )
    // A 2.2 s linear clock; pawLift holds the paw up only inside one window of it.
    val paw by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "paw"
    )
    // A 0.9 s restarting phase for sparkle brightness and size.
    val sparkle by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Restart
        ),
        label = "sparkle"
    )

    // Also passed to the drawing so the shadow can scale against the current hop height.
    val bounceAmp = when (mood) {
        ToomasMood.Speaking -> 10f
        ToomasMood.Happy -> 7f
        ToomasMood.Idle -> 4f
    }
    // Negative y moves the figure up. Example while speaking: bounce = 0.25 gives sin = 1, so the
    // offset is -10. At bounce = 0.75 the sine is -1, clamped to 0, so the dog is on the ground.
    val bounceOffset = -(kotlin.math.sin((bounce * PI * 2).toFloat()).coerceAtLeast(0f)) * bounceAmp
    // Ranges from 1 to 1.035; at breath = 0.5 the scale is 1.035.
    val breathScale = 1f + kotlin.math.sin((breath * PI).toFloat()) * 0.035f
    // Ranges are checked in order, so 0.93 falls in the first one. Of the 2800 ms cycle, about 140
    // ms is nearly shut (0.12) and about 84 ms is half open (0.55).
    val eyeOpen = when {
        blink in 0.88f..0.93f -> 0.12f
        blink in 0.93f..0.96f -> 0.55f
        else -> 1f
    }
    val mouthOpen = when (mood) {
        // While speaking, talk maps the mouth opening to 0.4–1.0.
        ToomasMood.Speaking -> 0.4f + talk * 0.6f
        ToomasMood.Happy -> 0.55f
        ToomasMood.Idle -> 0.16f
    }
    val tailSwing = when (mood) {
        // Degrees of tail rotation: ±38 speaking, ±32 happy, ±16 idle.
        ToomasMood.Speaking -> tail * 38f
        ToomasMood.Happy -> tail * 32f
        ToomasMood.Idle -> tail * 16f
    }
    // Gaze steps left for the first quarter of the cycle, centre until 0.45, right until 0.7, then
    // centre. While speaking it is scaled by 0.3; for example look = 0.5 gives lookX = 0.3.
    val lookX = when {
        look < 0.25f -> -1f
        look < 0.45f -> 0f
        look < 0.7f -> 1f
        else -> 0f
    } * if (mood == ToomasMood.Speaking) 0.3f else 1f
    // Happy fixes the pupils 0.4 downward, since positive y points down; otherwise they drift by
    // ±0.25.
    val lookY = if (mood == ToomasMood.Happy) 0.4f else kotlin.math.sin((look * PI * 2).toFloat()) * 0.25f
    // The head tilts ±5° when idle and ±3° otherwise.
    val tiltDeg = headTilt * if (mood == ToomasMood.Idle) 5f else 3f
    // The lift is 0 or 1 with no easing, so the paw snaps up for about 23 % of the 2200 ms cycle
    // (~506 ms). It never lifts while speaking.
    val pawLift = if (paw in 0.55f..0.78f && mood != ToomasMood.Speaking) 1f else 0f

    Canvas(modifier.size(size)) {
        drawToomasCharacter(
            wear = wear,
            mood = mood,
            bounceY = bounceOffset,
            bounceAmp = bounceAmp,
            breathScale = breathScale,
            eyeOpen = eyeOpen,
            mouthOpen = mouthOpen,
            tailAngle = tailSwing,
            lookX = lookX,
            lookY = lookY,
            tiltDeg = tiltDeg,
            pawLift = pawLift,
            earWiggle = earWiggle,
            sparkle = sparkle
        )
    }
}

/**
 * Every coordinate is a fraction of the canvas width or height, so the figure scales to any size.
 * Paint order gives the layering: shadow, tail, body, legs, paws, ears, head, face, hat and
 * shades, nose and mouth, neck wear, sparkles. bounceAmp is used only for the shadow.
 */
private fun DrawScope.drawToomasCharacter(
    wear: ToomasCosmetics,
    mood: ToomasMood,
    bounceY: Float,
    bounceAmp: Float,
    breathScale: Float,
    eyeOpen: Float,
    mouthOpen: Float,
    tailAngle: Float,
    lookX: Float,
    lookY: Float,
    tiltDeg: Float,
    pawLift: Float,
    earWiggle: Float,
    sparkle: Float
) {
    val w = size.width
    val h = size.height
    val shadowY = h * 0.9f
    // The shadow shrinks as the dog bounces up
    val shadowScale = 1f - (-bounceY / (bounceAmp + 1f)) * 0.35f
    // The shadow sits outside the bounce transform, so it stays on the ground. Example: bounceY =
    // -10 with amp 10 gives 1 - (10 / 11) · 0.35 ≈ 0.68 scale.
    drawOval(
        color = Color(0x55000000),
        topLeft = Offset(w * 0.28f + (1f - shadowScale) * w * 0.12f, shadowY),
        size = Size(w * 0.44f * shadowScale, h * 0.07f * shadowScale)
    )

    // Shifts the whole figure down by 0.1h plus the hop offset. Inside this, the figure is scaled
    // by 0.88 times breathScale about a point near the feet (0.5w, 0.78h).
    withTransform({
        translate(top = bounceY + h * 0.1f)
    }) {
        withTransform({
            scale(breathScale * 0.88f, breathScale * 0.88f, Offset(w * 0.5f, h * 0.78f))
        }) {
            // The tail is drawn first so the body covers its base. It swings about (0.76w, 0.58h).
            withTransform({
                rotate(tailAngle, Offset(w * 0.76f, h * 0.58f))
            }) {
                val tailPath = Path().apply {
                    moveTo(w * 0.7f, h * 0.58f)
                    quadraticBezierTo(w * 0.96f, h * 0.42f, w * 0.9f, h * 0.16f)
                }
                drawPath(
                    path = tailPath,
                    color = FurDark,
                    style = Stroke(width = w * 0.1f, cap = StrokeCap.Round)
                )
                // A round tuft at the curve's end point.
                drawCircle(FurMid, radius = w * 0.055f, center = Offset(w * 0.9f, h * 0.16f))
            }

            // Body
            drawOval(
                brush = Brush.verticalGradient(
                    colors = listOf(FurLight, Fur, FurDark),
                    startY = h * 0.45f,
                    endY = h * 0.92f
                ),
                topLeft = Offset(w * 0.2f, h * 0.46f),
                size = Size(w * 0.52f, h * 0.44f)
            )
            // A lighter belly patch drawn over the gradient body.
            drawOval(
                color = FurLight.copy(alpha = 0.85f),
                topLeft = Offset(w * 0.3f, h * 0.58f),
                size = Size(w * 0.32f, h * 0.24f)
            )

            // Two dark rounded blocks at foot level, painted before the lighter front paws so the
            // paws overlap them.
            drawRoundRect(
                color = FurDark,
                topLeft = Offset(w * 0.24f, h * 0.82f),
                size = Size(w * 0.15f, h * 0.13f),
                cornerRadius = CornerRadius(w * 0.07f)
            )
            drawRoundRect(
                color = FurDark,
                topLeft = Offset(w * 0.52f, h * 0.82f),
                size = Size(w * 0.15f, h * 0.13f),
                cornerRadius = CornerRadius(w * 0.07f)
            )
            // Raised front paw
            withTransform({ translate(top = -pawLift * h * 0.08f) }) {
                // With pawLift = 1 the paw rises 0.08h and turns -18° about its top; with 0 both
                // transforms do nothing.
                withTransform({
                    rotate(-pawLift * 18f, Offset(w * 0.34f, h * 0.72f))
                }) {
                    drawRoundRect(
                        color = FurMid,
                        topLeft = Offset(w * 0.27f, h * 0.7f),
                        size = Size(w * 0.13f, h * 0.14f),
                        cornerRadius = CornerRadius(w * 0.06f)
                    )
                    drawCircle(FurLight, radius = w * 0.035f, center = Offset(w * 0.33f, h * 0.82f))
                }
            }
            // The other front paw never moves.
            drawRoundRect(
                color = FurMid,
                topLeft = Offset(w * 0.52f, h * 0.7f),
                size = Size(w * 0.13f, h * 0.14f),
                cornerRadius = CornerRadius(w * 0.06f)
            )

            // Ears, head, face, hat and shades all live inside this tilt about (0.46w, 0.42h).
            // Neck wear sits outside it.
            withTransform({
                rotate(tiltDeg, Offset(w * 0.46f, h * 0.42f))
            }) {
                // Ears (with wiggle)
                withTransform({
                    // The two ears rotate by opposite angles, so they flap as a mirrored pair.
                    // Both are drawn before the head circle so it covers their bases.
                    rotate(earWiggle * 8f, Offset(w * 0.26f, h * 0.26f))
                }) {
                    val leftEar = Path().apply {
                        moveTo(w * 0.3f, h * 0.28f)
                        quadraticBezierTo(w * 0.08f, h * 0.18f, w * 0.14f, h * 0.02f)
                        quadraticBezierTo(w * 0.28f, h * 0.06f, w * 0.34f, h * 0.24f)
                        close()
                    }
                    drawPath(leftEar, FurDark)
                    // The pink inner ear is a plain oval laid over the ear path, not clipped to
                    // it.
                    drawOval(EarInner, Offset(w * 0.16f, h * 0.1f), Size(w * 0.12f, h * 0.16f))
                }
                withTransform({
                    rotate(-earWiggle * 8f, Offset(w * 0.66f, h * 0.26f))
                }) {
                    val rightEar = Path().apply {
                        moveTo(w * 0.62f, h * 0.28f)
                        quadraticBezierTo(w * 0.84f, h * 0.18f, w * 0.78f, h * 0.02f)
                        quadraticBezierTo(w * 0.64f, h * 0.06f, w * 0.58f, h * 0.24f)
                        close()
                    }
                    drawPath(rightEar, FurDark)
                    drawOval(EarInner, Offset(w * 0.64f, h * 0.1f), Size(w * 0.12f, h * 0.16f))
                }

                // Head
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(FurLight, Fur, FurMid),
                        center = Offset(w * 0.42f, h * 0.3f),
                        radius = w * 0.32f
                    ),
                    radius = w * 0.29f,
                    center = Offset(w * 0.46f, h * 0.34f)
                )
                // A light muzzle oval over the lower head.
                drawOval(
                    color = FurLight,
                    topLeft = Offset(w * 0.3f, h * 0.34f),
                    size = Size(w * 0.32f, h * 0.24f)
                )

                // Eyes
                val eyeY = h * 0.3f
                // Only the height follows eyeOpen. The drawn height is kept at 2 px or more so a
                // closed eye still shows a sliver.
                val eyeH = w * 0.11f * eyeOpen
                val eyeW = w * 0.11f
                // Example: on a 200 px wide canvas, lookX = 1 moves the pupils 3.6 px to the
                // right.
                val pupilX = lookX * w * 0.018f
                val pupilY = lookY * w * 0.014f
                listOf(w * 0.34f, w * 0.58f).forEach { cx ->
                    drawOval(
                        color = EyeWhite,
                        topLeft = Offset(cx - eyeW / 2f, eyeY - eyeH / 2f),
                        size = Size(eyeW, eyeH.coerceAtLeast(2f))
                    )
                    // Pupils, glints and brows are skipped at eyeOpen 0.12 but shown at 0.55 and
                    // 1.
                    if (eyeOpen > 0.35f) {
                        drawCircle(EyePupil, radius = w * 0.038f, center = Offset(cx + pupilX, eyeY + pupilY))
                        drawCircle(Color.White, radius = w * 0.014f, center = Offset(cx + pupilX + w * 0.012f, eyeY + pupilY - w * 0.012f))
                        drawPath(
                            path = Path().apply {
                                moveTo(cx - w * 0.05f, eyeY - eyeH * 0.7f)
                                // The brow peak sits 0.02w higher when happy.
                                quadraticBezierTo(cx, eyeY - eyeH * 0.95f - if (mood == ToomasMood.Happy) w * 0.02f else 0f, cx + w * 0.05f, eyeY - eyeH * 0.7f)
                            },
                            color = FurDark,
                            style = Stroke(width = w * 0.018f, cap = StrokeCap.Round)
                        )
                    }
                }

                // Cheek alpha is 0.75 when happy and 0.5 otherwise.
                val blush = if (mood == ToomasMood.Happy) 0.75f else 0.5f
                drawCircle(Cheek.copy(alpha = blush), radius = w * 0.055f, center = Offset(w * 0.24f, h * 0.4f))
                drawCircle(Cheek.copy(alpha = blush), radius = w * 0.055f, center = Offset(w * 0.68f, h * 0.4f))

                // Hat and shades are painted after the eyes, so the shades' opaque frames cover
                // them. Both tilt with the head.
                if (wear.hat) {
                    drawToomasHat(w, h)
                }
                if (wear.shades) {
                    drawToomasShades(w, h)
                }

                // The nose is centred at the head's x (0.46w); its glint is offset up and left.
                val noseC = Offset(w * 0.46f, h * 0.42f)
                drawOval(
                    Nose,
                    topLeft = Offset(noseC.x - w * 0.06f, noseC.y - h * 0.04f),
                    size = Size(w * 0.12f, h * 0.075f)
                )
                drawCircle(
                    Color.White.copy(alpha = 0.55f),
                    radius = w * 0.016f,
                    center = Offset(noseC.x - w * 0.03f, noseC.y - h * 0.02f)
                )

                val mouthY = h * 0.46f
                // Mouth height scales with mouthOpen and is drawn at 3 px or more. Idle at 0.16
                // gives 0.0112h.
                val mouthH = h * 0.07f * mouthOpen
                drawOval(Mouth, Offset(w * 0.39f, mouthY), Size(w * 0.14f, mouthH.coerceAtLeast(3f)))
                // Speaking never drops below 0.4 and happy is fixed at 0.55, so the tongue shows
                // in every non-idle frame and never when idle.
                if (mood != ToomasMood.Idle && mouthOpen > 0.35f) {
                    drawOval(
                        Tongue,
                        topLeft = Offset(w * 0.425f, mouthY + mouthH * 0.25f),
                        size = Size(w * 0.07f, mouthH * 0.7f)
                    )
                }
                // A faint smile curve under the mouth, drawn for happy and idle but not speaking.
                if (mood == ToomasMood.Happy || mood == ToomasMood.Idle) {
                    drawPath(
                        Path().apply {
                            moveTo(w * 0.34f, h * 0.47f)
                            quadraticBezierTo(w * 0.46f, h * 0.52f, w * 0.58f, h * 0.47f)
                        },
                        color = Nose.copy(alpha = 0.35f),
                        style = Stroke(width = w * 0.012f, cap = StrokeCap.Round)
                    )
                }
            }

            // Drawn after the head block and outside the tilt, so the collar or scarf overlaps the
            // chin and stays level while still bouncing and breathing.
            drawToomasNeckWear(wear, w, h)

            // Sparkles appear only when speaking or happy.
            if (mood != ToomasMood.Idle) {
                // The raw value spans -0.3 to 1. For example, sparkle = 0.25 gives 1, while
                // sparkle = 0.75 gives -0.3, clamped to 0. The sparkles vanish wherever sin <
                // about -0.54.
                val c = (kotlin.math.sin((sparkle * PI * 2).toFloat()) * 0.65f + 0.35f).coerceIn(0f, 1f)
                val spots = listOf(
                    Offset(w * 0.12f, h * 0.18f),
                    Offset(w * 0.86f, h * 0.22f),
                    Offset(w * 0.78f, h * 0.08f)
                )
                spots.forEachIndexed { i, p ->
                    val alpha = c * (1f - i * 0.15f)
                    // The radius varies between 0.008w and 0.028w, with a per-spot phase offset of
                    // i.
                    val r = w * (0.018f + kotlin.math.sin((sparkle * 6f + i).toFloat()) * 0.01f)
                    drawCircle(Color(0xFFFFF176).copy(alpha = alpha), radius = r, center = p)
                    // Each sparkle gets a white cross whose arms reach 1.6 radii from the centre.
                    drawLine(
                        Color.White.copy(alpha = alpha),
                        p - Offset(r * 1.6f, 0f),
                        p + Offset(r * 1.6f, 0f),
                        strokeWidth = r * 0.5f
                    )
                    drawLine(
                        Color.White.copy(alpha = alpha),
                        p - Offset(0f, r * 1.6f),
                        p + Offset(0f, r * 1.6f),
                        strokeWidth = r * 0.5f
                    )
                }
            }
        }
    }
}

/**
 * Scarf wins over fancy collar, and the default collar is drawn when neither is set. The bow is
 * drawn last and its height depends on which band was drawn, so it sits on that band.
 */
private fun DrawScope.drawToomasNeckWear(
    wear: ToomasCosmetics,
    w: Float,
    h: Float
) {
    // Neck anchor shared by every neck item and the bow.
    val neck = Offset(w * 0.46f, h * 0.575f)
    when {
        wear.scarf -> drawToomasScarf(w, h, neck)
        wear.fancyCollar -> drawFancyCollar(w, h, neck)
        else -> drawDefaultCollar(w, h, neck)
    }
    if (wear.bow) {
        val tieY = when {
            wear.scarf -> neck.y + h * 0.055f
            wear.fancyCollar -> neck.y + h * 0.048f
            else -> neck.y + h * 0.028f
        }
        drawToomasBow(w, h, Offset(neck.x, tieY))
    }
}

/**
 * A blue stroked ring with a round tag hanging 0.042h below the neck anchor.
 */
private fun DrawScope.drawDefaultCollar(w: Float, h: Float, neck: Offset) {
    drawOval(
        color = Collar,
        topLeft = Offset(neck.x - w * 0.2f, neck.y - h * 0.028f),
        size = Size(w * 0.4f, h * 0.055f),
        style = Stroke(width = h * 0.032f, cap = StrokeCap.Round)
    )
    val tagC = Offset(neck.x, neck.y + h * 0.042f)
    drawCircle(Tag, radius = w * 0.032f, center = tagC)
    drawCircle(Color(0xFFFFF59D), radius = w * 0.018f, center = tagC)
}

/**
 * Two stacked stroked rings with a layered round medallion hanging 0.055h below the anchor, topped
 * by a small white glint.
 */
private fun DrawScope.drawFancyCollar(w: Float, h: Float, neck: Offset) {
    val ribbon = Color(0xFFE65100)
    drawOval(
        color = ribbon,
        topLeft = Offset(neck.x - w * 0.21f, neck.y - h * 0.03f),
        size = Size(w * 0.42f, h * 0.058f),
        style = Stroke(width = h * 0.038f, cap = StrokeCap.Round)
    )
    drawOval(
        color = Color(0xFFFFB300),
        topLeft = Offset(neck.x - w * 0.19f, neck.y - h * 0.018f),
        size = Size(w * 0.38f, h * 0.034f),
        style = Stroke(width = h * 0.014f, cap = StrokeCap.Round)
    )
    val tagC = Offset(neck.x, neck.y + h * 0.055f)
    drawCircle(ribbon, radius = w * 0.048f, center = tagC)
    drawCircle(Color(0xFFFFC107), radius = w * 0.036f, center = tagC)
    drawCircle(Color(0xFFFFE082), radius = w * 0.02f, center = tagC)
    drawCircle(
        Color.White.copy(alpha = 0.7f),
        radius = w * 0.01f,
        center = Offset(tagC.x - w * 0.012f, tagC.y - w * 0.012f)
    )
}

/**
 * A thick red ring with a yellow inner stripe, plus a hanging end to the right of centre.
 */
private fun DrawScope.drawToomasScarf(w: Float, h: Float, neck: Offset) {
    val scarf = Color(0xFFE53935)
    val stripe = Color(0xFFFFEB3B)

    drawOval(
        color = scarf,
        topLeft = Offset(neck.x - w * 0.22f, neck.y - h * 0.032f),
        size = Size(w * 0.44f, h * 0.07f),
        style = Stroke(width = h * 0.055f, cap = StrokeCap.Round)
    )
    drawOval(
        color = stripe,
        topLeft = Offset(neck.x - w * 0.2f, neck.y - h * 0.01f),
        size = Size(w * 0.4f, h * 0.028f),
        style = Stroke(width = h * 0.012f, cap = StrokeCap.Round)
    )

    // Hanging scarf end with two stripes
    val tailX = neck.x + w * 0.12f
    // The hanging end starts just below the anchor; two stripes sit 0.04h and 0.09h down it.
    val tailTop = neck.y + h * 0.018f
    drawRoundRect(
        color = scarf,
        topLeft = Offset(tailX, tailTop),
        size = Size(w * 0.11f, h * 0.16f),
        cornerRadius = CornerRadius(w * 0.04f)
    )
    drawRoundRect(
        color = stripe,
        topLeft = Offset(tailX + w * 0.02f, tailTop + h * 0.04f),
        size = Size(w * 0.07f, h * 0.018f),
        cornerRadius = CornerRadius(w * 0.01f)
    )
    drawRoundRect(
        color = stripe,
        topLeft = Offset(tailX + w * 0.02f, tailTop + h * 0.09f),
        size = Size(w * 0.07f, h * 0.018f),
        cornerRadius = CornerRadius(w * 0.01f)
    )
}

/**
 * Two triangles point outward from a gap of ±0.012w. The 0.022w knot circle covers that gap.
 */
private fun DrawScope.drawToomasBow(w: Float, h: Float, center: Offset) {
    val bow = Color(0xFF7E57C2)
    val dark = Color(0xFF4527A0)
    val left = Path().apply {
        moveTo(center.x - w * 0.012f, center.y)
        lineTo(center.x - w * 0.075f, center.y - h * 0.032f)
        lineTo(center.x - w * 0.075f, center.y + h * 0.032f)
        close()
    }
    val right = Path().apply {
        moveTo(center.x + w * 0.012f, center.y)
        lineTo(center.x + w * 0.075f, center.y - h * 0.032f)
        lineTo(center.x + w * 0.075f, center.y + h * 0.032f)
        close()
    }
    drawPath(left, bow)
    drawPath(right, bow)
    drawCircle(dark, radius = w * 0.022f, center = center)
    drawCircle(Color(0xFFFFD54F), radius = w * 0.009f, center = center)
}

/**
 * Uses the head circle's centre (0.46w, 0.34h) and radius (0.29w), so changing the head's geometry
 * means changing these three values too.
 */
private fun DrawScope.drawToomasHat(w: Float, h: Float) {
    val cx = w * 0.46f
    val topY = h * 0.34f
    val r = w * 0.29f
    // The crown oval, then the brim and its red band below it.
    drawOval(
        color = Color(0xFF6D4C41),
        topLeft = Offset(cx - r * 0.64f, topY - r * 1.18f),
        size = Size(r * 1.28f, r * 0.72f)
    )
    drawRoundRect(
        color = Color(0xFFA1887F),
        topLeft = Offset(cx - r * 0.68f, topY - r * 0.58f),
        size = Size(r * 1.36f, h * 0.048f),
        cornerRadius = CornerRadius(w * 0.04f)
    )
    drawRoundRect(
        color = Color(0xFFE53935),
        topLeft = Offset(cx - r * 0.68f, topY - r * 0.56f),
        size = Size(r * 1.36f, h * 0.014f),
        cornerRadius = CornerRadius(w * 0.008f)
    )
    // The pompom sits at the crown's top edge, with a small highlight up and to the left.
    val pom = Offset(cx, topY - r * 1.18f + w * 0.008f)
    drawCircle(Color(0xFFFFCA28), radius = w * 0.048f, center = pom)
    drawCircle(Color(0xFFFFF59D), radius = w * 0.018f, center = pom + Offset(-w * 0.012f, -w * 0.01f))
}

/**
 * Lens centres match the eye centres (0.34w, 0.58w). Each lens is 0.155w wide, wider than the
 * 0.11w eye, and the opaque frame oval hides the eye beneath.
 */
private fun DrawScope.drawToomasShades(w: Float, h: Float) {
    val eyeY = h * 0.305f
    val lensW = w * 0.155f
    val lensH = w * 0.118f
    val leftCx = w * 0.34f
    val rightCx = w * 0.58f
    val frame = Color(0xFF212121)
    val arm = w * 0.018f
    drawOval(
        color = frame,
        topLeft = Offset(leftCx - lensW / 2f, eyeY - lensH / 2f),
        size = Size(lensW, lensH)
    )
    // A small translucent highlight in each lens's upper-left.
    drawOval(
        color = Color(0xFF4FC3F7).copy(alpha = 0.38f),
        topLeft = Offset(leftCx - lensW / 2f + w * 0.018f, eyeY - lensH / 2f + w * 0.012f),
        size = Size(lensW * 0.46f, lensH * 0.36f)
    )
    drawOval(
        color = frame,
        topLeft = Offset(rightCx - lensW / 2f, eyeY - lensH / 2f),
        size = Size(lensW, lensH)
    )
    drawOval(
        color = Color(0xFF4FC3F7).copy(alpha = 0.38f),
        topLeft = Offset(rightCx - lensW / 2f + w * 0.018f, eyeY - lensH / 2f + w * 0.012f),
        size = Size(lensW * 0.46f, lensH * 0.36f)
    )
    // A bridge joins the inner lens edges; the two arms run from the outer edges out to the sides
    // of the head.
    drawLine(
        frame,
        Offset(leftCx + lensW / 2f, eyeY),
        Offset(rightCx - lensW / 2f, eyeY),
        strokeWidth = w * 0.022f,
        cap = StrokeCap.Round
    )
    drawLine(
        frame,
        Offset(leftCx - lensW / 2f, eyeY),
        Offset(w * 0.18f, h * 0.33f),
        strokeWidth = arm,
        cap = StrokeCap.Round
    )
    drawLine(
        frame,
        Offset(rightCx + lensW / 2f, eyeY),
        Offset(w * 0.74f, h * 0.33f),
        strokeWidth = arm,
        cap = StrokeCap.Round
    )
}
