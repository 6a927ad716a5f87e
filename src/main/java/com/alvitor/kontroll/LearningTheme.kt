/*
 * Supplies the backdrops and window helpers for the learning screens. Each background composable
 * fills a Box with a vertical gradient. Some also paint shapes on a Canvas. Each one calls the
 * caller's content last, so the content stacks above the painting. ConfigureKidSystemBars sets the
 * contrast of the system bar icons on the activity window. learningChromeInsets and isWideScreen
 * help callers with layout.
 */
package com.alvitor.kontroll

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Sets status and navigation bar icons to dark when the background is light. */
@Composable
fun ConfigureKidSystemBars(lightBackground: Boolean = true) {
    val view = LocalView.current
    // Keyed on lightBackground, so the appearance is applied again whenever the flag changes. The
    // empty onDispose leaves the bars as they are when this leaves composition.
    DisposableEffect(lightBackground) {
        // If the view's context is not itself an Activity, the safe cast gives null and the bars
        // are left untouched.
        val window = (view.context as? Activity)?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = lightBackground
            controller.isAppearanceLightNavigationBars = lightBackground
        }
        onDispose { }
    }
}

/** Pads content so it clears the status and navigation bars. */
fun Modifier.learningChromeInsets(): Modifier =
    this.statusBarsPadding().navigationBarsPadding()

/** True on a screen at least 600 dp wide, such as a tablet or a phone held sideways. */
@Composable
fun isWideScreen(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/** Draws the sun with rays, clouds, a hill and flowers. */
private fun DrawScope.drawPlaygroundDecor() {
    // Each cloud is three overlapping circles of main radius s. The left puff is 0.75s and sits
    // slightly lower. The right puff is 0.85s.
    fun cloud(cx: Float, cy: Float, s: Float) {
        drawCircle(LearningColors.cloud, radius = s, center = Offset(cx, cy))
        drawCircle(LearningColors.cloud, radius = s * 0.75f, center = Offset(cx - 0.7f * s, cy + 0.1f * s))
        drawCircle(LearningColors.cloud, radius = s * 0.85f, center = Offset(cx + 0.65f * s, cy + 0.05f * s))
    }

    val w = size.width
    val h = size.height

    // Draws five petals 72 degrees apart on a ring whose radius is 1.2% of the width, with each
    // petal 0.8% of the width. The flower size follows the width only, not the height.
    fun flower(x: Float, y: Float, c: Color) {
        for (i in 0 until 5) {
            // The angle is in radians, because cos and sin take radians. For example, i = 1 gives
            // 2π/5 ≈ 1.257.
            val a = i * (2 * PI / 5)
            drawCircle(
                c.copy(0.85f),
                radius = w * 0.008f,
                center = Offset(x + (cos(a) * w * 0.012).toFloat(), y + (sin(a) * w * 0.012).toFloat()),
            )
        }
        drawCircle(Color(0xFFFFF59D), radius = w * 0.006f, center = Offset(x, y))
    }

    // The sun uses the shorter side so its size holds in either orientation. On a 1080×2400 canvas
    // sunR is 1080, the halo radius is 108 and the disk radius is 48.6.
    val sunR = min(w, h)
    val sun = Offset(w * 0.9f, h * 0.28f)
    drawCircle(LearningColors.sun.copy(0.35f), radius = sunR * 0.1f, center = sun)
    drawCircle(LearningColors.sun, radius = sunR * 0.045f, center = sun)
    // Eight rays at π/4 steps run from 0.055 to 0.082 of sunR. They start just outside the 0.045
    // disk and end inside the 0.1 halo.
    for (i in 0 until 8) {
        val a = i * (PI / 4)
        val r0 = sunR * 0.055f
        val r1 = sunR * 0.082f
        drawLine(
            LearningColors.sun.copy(0.7f),
            start = sun + Offset((cos(a) * r0).toFloat(), (sin(a) * r0).toFloat()),
            end = sun + Offset((cos(a) * r1).toFloat(), (sin(a) * r1).toFloat()),
            strokeWidth = sunR * 0.006f,
        )
    }

    // Like sunR, this uses the shorter side, so clouds keep their proportions when the screen
    // rotates.
    val cloudS = min(w, h)
    cloud(w * 0.18f, h * 0.26f, cloudS * 0.055f)
    cloud(w * 0.42f, h * 0.22f, cloudS * 0.042f)
    cloud(w * 0.62f, h * 0.3f, cloudS * 0.048f)

    // The outline starts 72% down the left edge and runs along two quadratic curves to 62% down
    // the right edge. It then drops to both bottom corners and closes, so the fill covers
    // everything below the curve.
    val hill = Path().apply {
        moveTo(0f, h * 0.72f)
        quadraticBezierTo(w * 0.25f, h * 0.58f, w * 0.5f, h * 0.7f)
        quadraticBezierTo(w * 0.75f, h * 0.82f, w, h * 0.62f)
        lineTo(w, h)
        lineTo(0f, h)
        close()
    }
    // Drawn after the sun and clouds so it covers anything below its edge. The flowers come
    // afterwards so they sit on top of the hill.
    drawPath(hill, Color(0x664CAF50))

    flower(w * 0.12f, h * 0.88f, Color(0xFFFF8A80))
    flower(w * 0.28f, h * 0.92f, Color(0xFFFFF176))
    flower(w * 0.78f, h * 0.9f, Color(0xFFCE93D8))
    flower(w * 0.9f, h * 0.86f, Color(0xFF80DEEA))
}

/** Painted “playground”: sun, clouds, hills, flowers. */
@Composable
fun LearningPlaygroundBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Inside the Box, children draw in order: gradient, then Canvas decor, then content on top.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        LearningColors.skyTop,
                        LearningColors.skyMid,
                        Color(0xFFC8F0B8),
                        LearningColors.grass,
                        LearningColors.grassDeep,
                    ),
                ),
            ),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawPlaygroundDecor()
        }
        content()
    }
}

/**
 * Same frame as the playground background, but with a plain gradient and no Canvas.
 */
@Composable
fun LearningLessonBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        LearningColors.lessonBgTop,
                        Color(0xFFFFF8E7),
                        LearningColors.lessonBgBottom,
                    ),
                ),
            ),
    ) {
        content()
    }
}

@Composable
fun LearningGameBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF81D4FA),
                        Color(0xFF80CBC4),
                        Color(0xFFA5D6A7),
                        Color(0xFF81C784),
                    ),
                ),
            ),
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            // The radii are fractions of the width alone, so on a tall screen these soft circles
            // look small next to the height.
            drawCircle(Color.White.copy(0.12f), radius = w * 0.25f, center = Offset(w * 0.1f, h * 0.2f))
            drawCircle(Color.White.copy(0.1f), radius = w * 0.2f, center = Offset(w * 0.9f, h * 0.7f))
            // The oval's top is at 75% of the height and it is 30% tall, so its lower 5% extends
            // past the bottom edge.
            drawOval(
                color = Color(0x33FFFFFF),
                topLeft = Offset(0f, h * 0.75f),
                size = androidx.compose.ui.geometry.Size(w, h * 0.3f),
            )
        }
        // Called after the Canvas so the caller's content draws above the translucent shapes.
        content()
    }
}
