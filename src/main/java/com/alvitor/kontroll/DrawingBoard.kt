package com.alvitor.kontroll

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.hypot

/** Maximum number of undo snapshots kept. */
private const val UNDO_LIMIT = 20

/** Paint for copying one board bitmap onto another; filtering smooths a rescaled drawing. */
private val BoardBlitPaint = Paint(Paint.FILTER_BITMAP_FLAG)

/**
 * Undo as full-bitmap snapshots; the oldest snapshot is dropped beyond [UNDO_LIMIT].
 */
internal class DrawingBoard {
    var bitmap: Bitmap? = null
        private set
    private var canvas: Canvas? = null
    /**
     * Capacity is only a hint; pushUndo enforces the bound.
     */
    private val undoPool = ArrayDeque<Bitmap>(UNDO_LIMIT)
    var paperColor: Int = Color.rgb(0xFF, 0xFC, 0xF5)
        private set
    val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    fun canUndo(): Boolean = undoPool.isNotEmpty()

    /** Tells the screen that the bitmap changed: [revision] redraws it, [canUndo] follows the undo steps. */
    fun bump(revision: MutableIntState, canUndo: MutableState<Boolean>) {
        revision.intValue++
        canUndo.value = this.canUndo()
    }

    /**
     * Size of the view in px; the bitmap may be smaller (long edge ≤1400),
     * so view coordinates are mapped onto bitmap pixels.
     */
    var viewW = 1
        private set
    var viewH = 1
        private set

    fun mapViewToBoard(p: Offset): Offset {
        val bmp = bitmap ?: return p
        if (viewW <= 0 || viewH <= 0) return p
        // Example: a 2800×1400 view with a 1400×700 bitmap maps (1000, 500) to (500, 250).
        return Offset(p.x * bmp.width / viewW, p.y * bmp.height / viewH)
    }

    fun scaleViewPx(px: Float): Float {
        val bmp = bitmap ?: return px
        if (viewW <= 0) return px
        // Uses the horizontal ratio only; both sides share one scale, up to integer truncation.
        return px * bmp.width / viewW
    }

    /**
     * Snapshot at the start of one undoable user action (stroke, stamp, fill, clear…).
     */
    fun pushUndo() {
        val src = bitmap ?: return
        if (src.isRecycled) return
        // Recycles the oldest snapshots so at most UNDO_LIMIT remain after adding one.
        while (undoPool.size >= UNDO_LIMIT) {
            val old = undoPool.removeFirst()
            if (!old.isRecycled) old.recycle()
        }
        // If the copy fails, no snapshot is kept and the action goes ahead without an undo step.
        val copy = src.copy(Bitmap.Config.ARGB_8888, true) ?: return
        undoPool.addLast(copy)
    }

    /** Undo last pushed snapshot. Returns false if nothing to undo or restore failed. */
    fun undo(): Boolean {
        if (undoPool.isEmpty()) return false
        // The popped snapshot is recycled in finally on every path, including early returns.
        val prev = undoPool.removeLast()
        try {
            if (prev.isRecycled) return false
            val cur = bitmap
            if (cur != null && !cur.isRecycled) {
                // Restore into the live bitmap to avoid a second full-size allocation.
                val target = if (cur.isMutable) cur else cur.copy(Bitmap.Config.ARGB_8888, true) ?: return false
                // Erase first so transparent areas of the snapshot show paper. The snapshot may
                // predate a resize, so it is scaled to the target.
                target.eraseColor(paperColor)
                val c = Canvas(target)
                val src = Rect(0, 0, prev.width, prev.height)
                val dst = Rect(0, 0, target.width, target.height)
                c.drawBitmap(prev, src, dst, BoardBlitPaint)
                if (target !== cur) {
                    bitmap = target
                    if (!cur.isRecycled) cur.recycle()
                }
                // A canvas is recreated because target may be a new bitmap.
                canvas = Canvas(target)
                return true
            }
            // With no usable live bitmap, a copy is needed because prev is recycled in finally.
            val next = prev.copy(Bitmap.Config.ARGB_8888, true) ?: return false
            bitmap = next
            canvas = Canvas(next)
        } catch (e: Exception) {
            Log.e("LapseKontroll", "EVENT free_draw_undo_fail | ${e.message}")
            return false
        } finally {
            if (!prev.isRecycled) prev.recycle()
        }
        return true
    }

    fun setPaper(colorArgb: Int) {
        paperColor = colorArgb
        // Snapshot before erasing, so undo brings back the drawing over the new paper colour.
        pushUndo()
        bitmap?.eraseColor(colorArgb)
    }

    fun ensureSize(w: Int, h: Int): Boolean {
        if (w < 8 || h < 8) return false
        viewW = w
        viewH = h
        val longest = maxOf(w, h)
        // Cap the bitmap's long edge at 1400 px.
        val scale = if (longest > 1400) 1400f / longest else 1f
        val bw = (w * scale).toInt().coerceAtLeast(8)
        val bh = (h * scale).toInt().coerceAtLeast(8)
        val old = bitmap
        if (old != null && old.width == bw && old.height == bh) return false
        // Ignore small size changes (≤16 px) so the drawing is not rescaled on layout jitter.
        if (old != null && abs(old.width - bw) <= 16 && abs(old.height - bh) <= 16) return false

        val next = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        next.eraseColor(paperColor)
        if (old != null && !old.isRecycled) {
            val c = Canvas(next)
            // Scale the old drawing into the new bitmap.
            val src = Rect(0, 0, old.width, old.height)
            val dst = Rect(0, 0, bw, bh)
            c.drawBitmap(old, src, dst, BoardBlitPaint)
            // The old bitmap is recycled; any outside reference to it becomes unusable.
            old.recycle()
        }
        bitmap = next
        canvas = Canvas(next)
        return true
    }

    fun clear() {
        pushUndo()
        bitmap?.eraseColor(paperColor)
    }

    fun drawStroke(from: Offset?, to: Offset, color: Int, width: Float) {
        val c = canvas ?: return
        paint.color = color
        paint.strokeWidth = width
        // Clear any xfermode so strokes paint normally.
        paint.xfermode = null
        if (from == null) {
            c.drawPoint(to.x, to.y, paint)
        } else {
            c.drawLine(from.x, from.y, to.x, to.y, paint)
        }
    }

    /**
     * Rainbow brush: splits the segment into short steps, each coloured by the distance
     * travelled so far. Returns the distance at the end of the segment.
     */
    fun drawRainbowStroke(from: Offset?, to: Offset, startDist: Float, width: Float): Float {
        if (from == null) {
            drawStroke(null, to, rainbowArgbAt(startDist, width), width)
            // A single point adds no distance.
            return startDist
        }
        val dx = to.x - from.x
        val dy = to.y - from.y
        val len = hypot(dx.toDouble(), dy.toDouble()).toFloat()
        // A tiny segment is drawn in one colour but still advances the distance.
        if (len < 0.5f) {
            drawStroke(from, to, rainbowArgbAt(startDist, width), width)
            return startDist + len
        }
        // Example: width 20 gives a step of 9 px; any width gives 4–16 px.
        val step = (width * 0.45f).coerceIn(4f, 16f)
        var traveled = 0f
        var dist = startDist
        var prev = from
        while (traveled < len) {
            val next = (traveled + step).coerceAtMost(len)
            val t = next / len
            val cur = Offset(from.x + dx * t, from.y + dy * t)
            drawStroke(prev, cur, rainbowArgbAt(dist, width), width)
            dist += next - traveled
            traveled = next
            prev = cur
        }
        return dist
    }

    fun stamp(kind: StampKind, x: Float, y: Float, size: Float): Boolean {
        val c = canvas ?: return false
        StickerBitmaps.draw(c, kind, x, y, size)
        return true
    }

    fun floodFill(x: Float, y: Float, color: Int): Int {
        val bmp = bitmap ?: return 0
        // toInt truncates toward zero, so x = -0.5 lands on column 0.
        val ix = x.toInt()
        val iy = y.toInt()
        if (ix !in 0 until bmp.width || iy !in 0 until bmp.height) return 0
        // Same colour means no undo snapshot is pushed, so no empty undo step.
        if (bmp.getPixel(ix, iy) == color) return 0
        pushUndo()
        return floodFillBitmap(bmp, ix, iy, color)
    }
}
