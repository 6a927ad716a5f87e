/*
 * Builds polylines of Offsets in a unit square that trace digit shapes. Line, elliptical-arc and
 * quadratic Bézier generators sample evenly along their parameter, and concat chains them into one
 * stroke. Each call returns a new list, and digits 4 and 8 are returned as two separate strokes.
 */
package com.alvitor.kontroll

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Waypoints in 0..1 space for digit-shaped trace guidance. */
object TracePathBuilder {
    private fun p(x: Float, y: Float) = Offset(x, y)

    /**
     * Returns segments+1 evenly spaced points, both ends included; e.g. line(0f, 0f, 1f, 0.5f, 2)
     * gives (0,0), (0.5,0.25) and (1,0.5).
     */
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, segments: Int = 10): List<Offset> =
        (0..segments).map { i ->
            val t = i.toFloat() / segments
            Offset(x1 + t * (x2 - x1), y1 + t * (y2 - y1))
        }

    /**
     * With y growing downward, the default start of -PI/2 is the top point and a positive sweep
     * runs clockwise, so digit0 begins at (0.5, 0.14).
     */
    fun ellipse(
        cx: Float,
        cy: Float,
        rx: Float,
        ry: Float,
        segments: Int = 48,
        startAngle: Double = -PI / 2,
        sweep: Double = 2 * PI,
    ): List<Offset> =
        (0..segments).map { i ->
            val a = startAngle + sweep * i / segments
            Offset(
                cx + rx * cos(a).toFloat(),
                cy + ry * sin(a).toFloat(),
            )
        }

    fun quad(
        p0: Offset,
        control: Offset,
        p2: Offset,
        segments: Int = 20,
    ): List<Offset> =
        (0..segments).map { i ->
            val t = i.toFloat() / segments
            // The quadratic Bézier weights mt², 2·mt·t and t² sum to 1, so t=0 gives p0, t=1 gives
            // p2, and t=0.5 gives 0.25·p0 + 0.5·control + 0.25·p2.
            val mt = 1f - t
            Offset(
                mt * mt * p0.x + 2f * mt * t * control.x + t * t * p2.x,
                mt * mt * p0.y + 2f * mt * t * control.y + t * t * p2.y,
            )
        }

    fun concat(vararg parts: List<Offset>): List<Offset> {
        if (parts.isEmpty()) return emptyList()
        val out = parts[0].toMutableList()
        for (k in 1 until parts.size) {
            val seg = parts[k]
            if (seg.isEmpty()) continue
            // A segment's first point is dropped only when it exactly equals the current last
            // point, so joints are not doubled.
            if (out.lastOrNull() == seg.first()) out.addAll(seg.drop(1)) else out.addAll(seg)
        }
        return out
    }

    fun digit0(): List<Offset> = ellipse(0.5f, 0.5f, 0.26f, 0.36f)

    fun digit1(): List<Offset> = concat(
        line(0.34f, 0.28f, 0.5f, 0.14f, 8),
        line(0.5f, 0.14f, 0.5f, 0.86f, 18),
    )

    fun digit2(): List<Offset> = concat(
        quad(p(0.26f, 0.28f), p(0.28f, 0.12f), p(0.5f, 0.12f), 12),
        quad(p(0.5f, 0.12f), p(0.76f, 0.12f), p(0.76f, 0.32f), 12),
        quad(p(0.76f, 0.32f), p(0.74f, 0.5f), p(0.36f, 0.72f), 16),
        line(0.36f, 0.72f, 0.36f, 0.82f, 4),
        line(0.36f, 0.82f, 0.76f, 0.82f, 10),
    )

    fun digit3(): List<Offset> = concat(
        quad(p(0.28f, 0.18f), p(0.72f, 0.08f), p(0.72f, 0.32f)),
        quad(p(0.72f, 0.32f), p(0.72f, 0.48f), p(0.48f, 0.48f)),
        quad(p(0.48f, 0.48f), p(0.78f, 0.48f), p(0.76f, 0.7f)),
        quad(p(0.76f, 0.7f), p(0.72f, 0.9f), p(0.28f, 0.82f)),
    )

    /** Diagonal and crossbar stroke; the stem is a separate stroke. */
    fun digit4StrokeA(): List<Offset> = concat(
        line(0.58f, 0.14f, 0.26f, 0.56f, 12),
        line(0.26f, 0.56f, 0.74f, 0.56f, 12),
    )

    fun digit4StrokeB(): List<Offset> = line(0.58f, 0.14f, 0.58f, 0.86f, 16)

    fun digit5(): List<Offset> = concat(
        line(0.7f, 0.16f, 0.3f, 0.16f, 8),
        line(0.3f, 0.16f, 0.3f, 0.46f, 8),
        line(0.3f, 0.46f, 0.58f, 0.46f, 6),
        quad(p(0.58f, 0.46f), p(0.8f, 0.46f), p(0.78f, 0.66f)),
        quad(p(0.78f, 0.66f), p(0.76f, 0.88f), p(0.36f, 0.84f)),
    )

    fun digit6(): List<Offset> {
        // Angle PI is the leftmost point (0.30, 0.66), and the negative sweep moves downward from
        // it.
        val loop = ellipse(
            0.52f,
            0.66f,
            0.22f,
            0.24f,
            52,
            startAngle = PI,
            sweep = -2 * PI,
        )
        val stem = concat(
            quad(p(0.58f, 0.2f), p(0.4f, 0.08f), p(0.3f, 0.14f), 12),
            quad(p(0.3f, 0.14f), p(0.22f, 0.42f), loop.first(), 18),
        )
        // The stem ends exactly at loop.first(), so dropping that point from the loop avoids a
        // doubled point.
        return concat(stem, loop.drop(1))
    }

    fun digit7(): List<Offset> = concat(
        line(0.26f, 0.16f, 0.74f, 0.16f, 10),
        line(0.74f, 0.16f, 0.4f, 0.86f, 16),
    )

    /**
     * The top loop spans y 0.16–0.52 and the bottom loop spans 0.48–0.88, so the two overlap
     * slightly.
     */
    fun digit8Top(): List<Offset> = ellipse(0.5f, 0.34f, 0.2f, 0.18f, 36)

    fun digit8Bottom(): List<Offset> = ellipse(0.5f, 0.68f, 0.23f, 0.2f, 36)

    fun digit9(): List<Offset> {
        // Angle 0 is the rightmost point (0.70, 0.34). The negative sweep moves upward first and
        // comes back there after a full turn.
        val loop = ellipse(
            0.48f,
            0.34f,
            0.22f,
            0.24f,
            52,
            startAngle = 0.0,
            sweep = -2 * PI,
        )
        val stem = concat(
            quad(loop.last(), p(0.7f, 0.55f), p(0.68f, 0.72f), 12),
            quad(p(0.68f, 0.72f), p(0.58f, 0.9f), p(0.4f, 0.86f), 12),
        )
        // The stem starts at loop.last(), so its first point is dropped to keep the joint single.
        return concat(loop, stem.drop(1))
    }
}
