package com.alvitor.kontroll

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Draws the shape of a [ShapeLearningContent] lesson, filled with [color]; an unknown id draws a
 * ring.
 */
@Composable
fun ShapeGlyph(id: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val r = min(w, h) / 2f
        when (id) {
            "square" -> drawRect(color, Offset(w / 2f - r * 0.85f, h / 2f - r * 0.85f), Size(r * 1.7f, r * 1.7f))
            "triangle" -> drawPath(
                Path().apply {
                    moveTo(w / 2f, h / 2f - r)
                    lineTo(w / 2f + r, h / 2f + r * 0.8f)
                    lineTo(w / 2f - r, h / 2f + r * 0.8f)
                    close()
                },
                color,
            )
            // Ten points, alternating between the outer and the inner radius.
            "star" -> drawPath(
                Path().apply {
                    for (i in 0 until 10) {
                        val a = -PI / 2 + i * PI / 5
                        val ri = if (i % 2 == 0) r else r * 0.42f
                        val x = w / 2f + (cos(a) * ri).toFloat()
                        val y = h / 2f + (sin(a) * ri).toFloat()
                        if (i == 0) moveTo(x, y) else lineTo(x, y)
                    }
                    close()
                },
                color,
            )
            "heart" -> drawPath(
                Path().apply {
                    moveTo(w * 0.5f, h * 0.3f)
                    cubicTo(w * 0.5f, h * 0.05f, w * 0.05f, h * 0.05f, w * 0.05f, h * 0.35f)
                    cubicTo(w * 0.05f, h * 0.6f, w * 0.35f, h * 0.75f, w * 0.5f, h * 0.92f)
                    cubicTo(w * 0.65f, h * 0.75f, w * 0.95f, h * 0.6f, w * 0.95f, h * 0.35f)
                    cubicTo(w * 0.95f, h * 0.05f, w * 0.5f, h * 0.05f, w * 0.5f, h * 0.3f)
                    close()
                },
                color,
            )
            else -> drawCircle(color, radius = r * 0.92f)
        }
    }
}
