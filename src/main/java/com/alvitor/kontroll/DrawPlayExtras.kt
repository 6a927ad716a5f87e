/*
 * Maps each StampKind to an emoji, an Estonian label form and a short spoken line. It also flood
 * fills a region of a bitmap. The fill copies every pixel into an array, works on that copy, and
 * writes it back once at the end.
 */
package com.alvitor.kontroll

import android.graphics.Bitmap

import java.util.ArrayDeque

/** Emoji shown for each stamp. */
internal fun StampKind.emoji(): String = when (this) {
    StampKind.Car -> "🚗"
    StampKind.Rocket -> "🚀"
    StampKind.Dino -> "🦕"
    StampKind.Ball -> "⚽"
    StampKind.Heart -> "❤️"
    StampKind.Star -> "⭐"
    StampKind.Flower -> "🌸"
}

/**
 * Estonian label form used for each stamp kind.
 */
internal fun StampKind.labelEt(): String = when (this) {
    StampKind.Car -> "auto"
    StampKind.Rocket -> "rakett"
    StampKind.Dino -> "dinosauruse"
    StampKind.Ball -> "palli"
    StampKind.Heart -> "südame"
    StampKind.Star -> "tähe"
    StampKind.Flower -> "lille"
}

/**
 * Exclamation line for each stamp kind.
 */
internal fun StampKind.toomasLine(): String = when (this) {
    StampKind.Car -> "Oi, auto!"
    StampKind.Rocket -> "Rakett lendab!"
    StampKind.Dino -> "Suur dinosaurus!"
    StampKind.Ball -> "Pall!"
    StampKind.Heart -> "Süda!"
    StampKind.Star -> "Täht!"
    StampKind.Flower -> "Lill!"
}

/**
 * Scanline flood fill from a seed point on the board bitmap.
 * Returns the number of painted pixels; the bitmap is only written when something changed.
 */
internal fun floodFillBitmap(bitmap: Bitmap, startX: Int, startY: Int, newColor: Int): Int {
    val w = bitmap.width
    val h = bitmap.height
    // A seed outside the bitmap paints nothing and returns 0.
    if (startX !in 0 until w || startY !in 0 until h) return 0

    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    val target = pixels[startY * w + startX]
    // When the seed already has the new colour nothing would change, so it returns 0 without
    // writing.
    if (target == newColor) return 0

    val queue = ArrayDeque<Int>()
    queue.add(pixelIndex(w, startX, startY))
    var painted = 0
    val maxPaint = w * h

    while (queue.isNotEmpty() && painted < maxPaint) {
        val i = queue.removeFirst()
        // The same index can be queued more than once; pixels already repainted are skipped here.
        if (pixels[i] != target) continue
        val y = i / w
        var xL = i % w
        var xR = xL
        // Extends the run left and right across target-coloured pixels. Example: in an all-white
        // 4×1 bitmap seeded at x=2, the run spans x=0..3 and 4 pixels are painted.
        while (xL > 0 && pixels[pixelIndex(w, xL - 1, y)] == target) xL--
        while (xR < w - 1 && pixels[pixelIndex(w, xR + 1, y)] == target) xR++

        for (x in xL..xR) {
            val p = pixelIndex(w, x, y)
            if (pixels[p] != target) continue
            pixels[p] = newColor
            painted++
            if (y > 0 && pixels[pixelIndex(w, x, y - 1)] == target) queue.add(pixelIndex(w, x, y - 1))
            // Queues only the neighbours above and below that still match, so each new run is
            // grown from its own row.
            if (y < h - 1 && pixels[pixelIndex(w, x, y + 1)] == target) queue.add(pixelIndex(w, x, y + 1))
        }
    }

    if (painted > 0) bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
    return painted
}

/**
 * Row-major index, for example w=4, x=1, y=2 gives 9.
 */
private fun pixelIndex(w: Int, x: Int, y: Int) = y * w + x
