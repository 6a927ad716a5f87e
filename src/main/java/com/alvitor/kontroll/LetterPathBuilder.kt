/*
 * Generates point lists for letter shapes by sampling straight lines, elliptical arcs and
 * quadratic Bézier curves, then joining the samples into strokes. Coordinates lie between 0 and 1
 * with y growing downward, so 0.12 is near the top and 0.88 near the bottom. Each letter function
 * returns a list of strokes. Pieces inside one stroke are joined by dropping the first point of
 * every later piece, because it repeats the previous piece's last point.
 */
package com.alvitor.kontroll

import androidx.compose.ui.geometry.Offset
import kotlin.math.cos
import kotlin.math.sin

internal object LetterPathBuilder {

    private fun p(x: Float, y: Float) = Offset(x, y)

    /**
     * Returns n + 1 evenly spaced points, both ends included; e.g. line(0f, 0f, 1f, 0f, 4) gives x
     * = 0, 0.25, 0.5, 0.75 and 1.
     */
    private fun line(x1: Float, y1: Float, x2: Float, y2: Float, n: Int = 12): List<Offset> =
        (0..n).map { i ->
            val t = i / n.toFloat()
            p(x1 + (x2 - x1) * t, y1 + (y2 - y1) * t)
        }

    /**
     * Samples n + 1 points on an ellipse from startDeg through startDeg + sweepDeg, and a negative
     * sweep runs the other way. Because y grows downward, -90° is the top point: with center 0.5
     * and ry 0.38 it lands at y = 0.12.
     */
    private fun arc(
        cx: Float,
        cy: Float,
        rx: Float,
        ry: Float,
        startDeg: Float,
        sweepDeg: Float,
        n: Int = 20,
    ): List<Offset> = (0..n).map { i ->
        val deg = startDeg + (sweepDeg * i) / n
        val rad = Math.toRadians(deg.toDouble())
        p(cx + (rx * cos(rad)).toFloat(), cy + (ry * sin(rad)).toFloat())
    }

    /**
     * Samples a quadratic Bézier curve from p0 to p2 that bends toward control point c. The curve
     * passes through p0 at t = 0 and through p2 at t = 1, but not through c.
     */
    private fun quad(p0: Offset, c: Offset, p2: Offset, n: Int = 14): List<Offset> =
        (0..n).map { i ->
            val t = i / n.toFloat()
            val u = 1f - t
            p(
                u * u * p0.x + 2f * u * t * c.x + t * t * p2.x,
                u * u * p0.y + 2f * u * t * c.y + t * t * p2.y,
            )
        }

    /**
     * Joins pieces that each start where the previous one ended and skips empty pieces. Only the
     * first non-empty piece keeps its first point, so no point is doubled at a join.
     */
    private fun concat(vararg parts: List<Offset>): List<Offset> {
        val out = mutableListOf<Offset>()
        for (part in parts) {
            if (part.isEmpty()) continue
            if (out.isEmpty()) {
                out.addAll(part)
            } else {
                out.addAll(part.drop(1))
            }
        }
        return out
    }

    fun letterA(): List<List<Offset>> = listOf(
        line(0.18f, 0.88f, 0.5f, 0.12f, 14),
        line(0.5f, 0.12f, 0.82f, 0.88f, 14),
        line(0.30f, 0.58f, 0.70f, 0.58f, 10),
    )

    fun letterE(): List<List<Offset>> = listOf(
        line(0.28f, 0.12f, 0.28f, 0.88f, 14),
        line(0.28f, 0.12f, 0.78f, 0.12f, 10),
        line(0.28f, 0.50f, 0.68f, 0.50f, 10),
        line(0.28f, 0.88f, 0.78f, 0.88f, 10),
    )

    fun letterI(): List<List<Offset>> = listOf(
        line(0.5f, 0.12f, 0.5f, 0.88f, 14),
    )

    /**
     * The down line and the base form a single stroke; drop(1) removes the corner point the two
     * lines share, leaving 15 + 10 = 25 points.
     */
    fun letterL(): List<List<Offset>> = listOf(
        line(0.30f, 0.12f, 0.30f, 0.88f, 14) +
            line(0.30f, 0.88f, 0.78f, 0.88f, 10).drop(1),
    )

    /**
     * One continuous stroke of 11 + 10 + 10 + 10 = 41 points: up the left side, down to the middle
     * dip at y 0.48, up again, then down the right side.
     */
    fun letterM(): List<List<Offset>> {
        val stroke = line(0.14f, 0.88f, 0.14f, 0.14f, 10) +
            line(0.14f, 0.14f, 0.50f, 0.48f, 10).drop(1) +
            line(0.50f, 0.48f, 0.86f, 0.14f, 10).drop(1) +
            line(0.86f, 0.14f, 0.86f, 0.88f, 10).drop(1)
        return listOf(stroke)
    }

    /**
     * A full 360° sweep from -90° starts and ends at the top, so the loop closes on itself across
     * 29 points.
     */
    fun letterO(): List<List<Offset>> = listOf(
        arc(0.5f, 0.5f, 0.32f, 0.38f, -90f, 360f, 28),
    )

    /**
     * Six curve pieces, each ending exactly where the next begins, give one stroke of 65 points
     * after concat removes the five shared join points.
     */
    fun letterS(): List<List<Offset>> {
        val stroke = concat(
            quad(p(0.64f, 0.22f), p(0.66f, 0.10f), p(0.48f, 0.12f), 10),
            quad(p(0.48f, 0.12f), p(0.28f, 0.14f), p(0.28f, 0.30f), 10),
            quad(p(0.28f, 0.30f), p(0.28f, 0.44f), p(0.50f, 0.50f), 12),
            quad(p(0.50f, 0.50f), p(0.72f, 0.56f), p(0.72f, 0.72f), 12),
            quad(p(0.72f, 0.72f), p(0.72f, 0.88f), p(0.50f, 0.88f), 10),
            quad(p(0.50f, 0.88f), p(0.28f, 0.88f), p(0.30f, 0.76f), 10),
        )
        return listOf(stroke)
    }

    /**
     * Two separate strokes; the stem starts at the bar's midpoint (0.50, 0.16).
     */
    fun letterT(): List<List<Offset>> = listOf(
        line(0.18f, 0.16f, 0.82f, 0.16f, 12),
        line(0.50f, 0.16f, 0.50f, 0.88f, 14),
    )

    fun letterU(): List<List<Offset>> {
        val left = line(0.22f, 0.14f, 0.22f, 0.58f, 8)
        // Sweeping from 180° by -180° starts at (0.22, 0.58), passes the bottom at y 0.88 and ends
        // at (0.78, 0.58), which matches the ends of the two side lines.
        val bottom = arc(0.5f, 0.58f, 0.28f, 0.30f, 180f, -180f, 16)
        val right = line(0.78f, 0.58f, 0.78f, 0.14f, 8)
        return listOf(left + bottom.drop(1) + right.drop(1))
    }
}
