package com.alvitor.kontroll

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The stamps, drawn in code with no image files: one solid shape each in its own colour, centred
 * on (x, y) and about `size` px across.
 */
object StickerBitmaps {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    fun draw(canvas: Canvas, kind: StampKind, x: Float, y: Float, size: Float) {
        val r = size / 2f
        val path = Path()
        when (kind) {
            StampKind.Car -> path.addRoundRect(RectF(x - r, y - r / 2, x + r, y + r / 2), r / 4, r / 4, Path.Direction.CW)
            StampKind.Rocket -> {
                path.moveTo(x, y - r)
                path.lineTo(x + r / 2, y + r)
                path.lineTo(x - r / 2, y + r)
                path.close()
            }
            StampKind.Dino -> path.addOval(RectF(x - r, y - r * 0.6f, x + r, y + r * 0.6f), Path.Direction.CW)
            StampKind.Ball -> path.addCircle(x, y, r, Path.Direction.CW)
            StampKind.Heart -> {
                path.moveTo(x, y + r)
                path.cubicTo(x - 1.6f * r, y - 0.2f * r, x - 0.6f * r, y - 1.3f * r, x, y - 0.4f * r)
                path.cubicTo(x + 0.6f * r, y - 1.3f * r, x + 1.6f * r, y - 0.2f * r, x, y + r)
                path.close()
            }
            StampKind.Star -> {
                // Ten corners, alternating between the outer and the inner radius.
                for (i in 0 until 10) {
                    val a = PI * i / 5 - PI / 2
                    val d = if (i % 2 == 0) r else r * 0.45f
                    val px = x + d * cos(a).toFloat()
                    val py = y + d * sin(a).toFloat()
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                path.close()
            }
            StampKind.Flower -> {
                path.addCircle(x, y, r / 3, Path.Direction.CW)
                for (i in 0 until 5) {
                    val a = 2 * PI * i / 5
                    path.addCircle(x + r / 2 * cos(a).toFloat(), y + r / 2 * sin(a).toFloat(), r / 2, Path.Direction.CW)
                }
            }
        }
        paint.color = when (kind) {
            StampKind.Car -> Color.rgb(0xE5, 0x39, 0x35)
            StampKind.Rocket -> Color.rgb(0x1E, 0x88, 0xE5)
            StampKind.Dino -> Color.rgb(0x43, 0xA0, 0x47)
            StampKind.Ball -> Color.rgb(0xFB, 0x8C, 0x00)
            StampKind.Heart -> Color.rgb(0xEC, 0x40, 0x7A)
            StampKind.Star -> Color.rgb(0xFF, 0xC1, 0x07)
            StampKind.Flower -> Color.rgb(0xAB, 0x47, 0xBC)
        }
        canvas.drawPath(path, paint)
    }
}
