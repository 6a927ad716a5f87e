/*
 * Draws a cottage on a Compose Canvas that gains details as a count rises from 0 to 10.
 * GrowingHouse sizes the canvas, clamps the count and centres a square drawing area, then hands
 * that square's side to drawCottage, which places every shape as a fraction of it. drawCottage
 * paints back to front in a fixed order: ground, path, wall, foundation, roof, door and windows,
 * then the stage-gated extras, with the wall outline last so it sits on top. The night flag only
 * swaps colours; the geometry never changes.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

// Hytte som veks med 10 byggjesteg (0..10), teikna på Canvas.
// Huset vert alltid teikna i eit kvadrat sentrert i ramma, så det aldri vert strekt.
//   • fillParent = true  → Canvas fyller heile ramma.
//   • fillParent = false → full breidd, fast høgd.
@Composable
fun GrowingHouse(
    stones: Int,
    modifier: Modifier = Modifier,
    night: Boolean = false,      // nattversjon: mørkare palett, gule vindauge
    height: Dp = 120.dp,         // høgd (ignorert når fillParent = true)
    fillParent: Boolean = false  // fyll heile ramma
) {
    // The height parameter is applied only in the else branch, so with fillParent it has no
    // effect.
    val mod = if (fillParent) {
        modifier.fillMaxSize()
    } else {
        modifier.fillMaxWidth().height(height)
    }
    Canvas(modifier = mod) {
        val w = size.width
        val h = size.height
        // Teikn i eit kvadrat (same forhold på kvar storleik), sentrér det.
        val s = min(w, h)
        val ox = (w - s) / 2f
        val oy = (h - s) / 2f
        // Shifting the transform lets drawCottage draw from (0,0) inside the square; the opposite
        // translate after it puts the transform back for anything drawn later in this scope.
        drawContext.transform.translate(ox, oy)
        // Clamping makes a negative count draw the bare cottage and any count above 10 draw the
        // finished one.
        drawCottage(s, s, stones.coerceIn(0, 10), night)
        drawContext.transform.translate(-ox, -oy)
    }
}

/**
 * [stage] is the build stage (0..10); w and h are equal as called from
 * GrowingHouse.
 */
private fun DrawScope.drawCottage(w: Float, h: Float, stage: Int, night: Boolean) {

    // --- Palett (dag / natt) ---
    val grass     = Color(if (night) 0xFF2E7D32 else 0xFF81C784)
    val grassDeep = Color(if (night) 0xFF1B5E20 else 0xFF66BB6A)
    val wallBase  = if (night) Color(0xFF6D4C41) else Color(0xFFFFE0B2)
    val wallNice  = if (night) Color(0xFF8D6E63) else Color(0xFFFFCC80)   // 2. betre vegg
    val roofBase  = if (night) Color(0xFF8D6E63) else Color(0xFFEF9A9A)
    val roofNice  = Color(if (night) 0xFFC62828 else 0xFFE53935)          // 6. betre tak
    // From stage 3 the door is dark brown by day and pale yellow at night; below stage 3 it is the
    // same muted brown in both modes.
    val doorColor = if (stage >= 3) {
        if (night) Color(0xFFFFF59D) else Color(0xFF6D4C41)               // 3. finare dør
    } else {
        Color(0xFFA1887F)
    }
    val window    = if (night) Color(0xFFFFF176) else Color(0xFF81D4FA)   // gule vindauge om natta

    fun o(x: Float, y: Float) = Offset(x, y)

    // --- Geometri for huset ---
    val groundTop = h * 0.86f
    // With s = 120: groundTop = 103.2, houseW = 60, houseH = 48, houseLeft = 30, houseTop = 55.2.
    val houseW = w * 0.5f
    val houseH = h * 0.40f
    val houseLeft = (w - houseW) / 2f
    val houseTop = groundTop - houseH
    val midX = w / 2f

    // Jorda rundt huset (grønt bakkelag)
    drawOval(
        brush = Brush.verticalGradient(listOf(grass, grassDeep)),
        topLeft = o(houseLeft - w * 0.08f, h * 0.78f),
        size = Size(houseW + w * 0.16f, h * 0.20f)
    )

    // Sti framfor døra
    drawOval(
        color = Color(0xFFD7CCC8).copy(alpha = 0.8f),
        topLeft = o(midX - w * 0.08f, h * 0.88f),
        size = Size(w * 0.16f, h * 0.07f)
    )

    // Veggflate. 2. steg gir finare vegg.
    val wallColor = if (stage >= 2) wallNice else wallBase
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(wallColor.copy(alpha = 0.98f), wallColor.copy(alpha = 0.88f))),
        topLeft = o(houseLeft, houseTop),
        size = Size(houseW, houseH),
        cornerRadius = CornerRadius(w * 0.03f)
    )

    // Grunnmur ved bakken
    drawRoundRect(
        color = Color(0xFF8D6E63),
        topLeft = o(houseLeft - w * 0.025f, groundTop - h * 0.035f),
        size = Size(houseW + w * 0.05f, h * 0.055f),
        cornerRadius = CornerRadius(w * 0.02f)
    )

    // --- Tak: trekant. 6. steg gir betre tak. ---
    val roofCol = if (stage >= 6) roofNice else roofBase
    // The peak height scales with the house width rather than h; with s = 120 it is 55.2 − 25.2 =
    // 30.
    val roofPeakY = houseTop - houseW * 0.42f
    val roof = Path().apply {
        // The eaves reach 0.07·w past each wall and sit 0.035·h below houseTop, so the roof
        // overlaps the top of the wall.
        moveTo(houseLeft - w * 0.07f, houseTop + h * 0.035f)
        lineTo(midX, roofPeakY)
        lineTo(houseLeft + houseW + w * 0.07f, houseTop + h * 0.035f)
        close()
    }
    drawPath(roof, brush = Brush.verticalGradient(listOf(roofCol, roofCol.copy(alpha = 0.9f))))
    // Takkant/strek for relieff
    drawPath(roof, color = Color.Black.copy(alpha = 0.10f), style = Stroke(width = 2.2f, cap = StrokeCap.Round))

    // --- Dør (alltid til stades) ---
    val doorW = houseW * 0.30f
    val doorH = houseH * 0.46f
    val doorLeft = midX - doorW / 2f
    // The door's bottom edge is groundTop − 0.035·h, the same y as the top of the foundation, so
    // the door stands on it.
    val doorTop = groundTop - h * 0.035f - doorH
    drawRoundRect(
        color = doorColor,
        topLeft = o(doorLeft, doorTop),
        size = Size(doorW, doorH),
        cornerRadius = CornerRadius(w * 0.025f, w * 0.04f)
    )
    // Dørhandtak
    if (stage >= 3) {
        drawCircle(Color(0xFFFFD54F), radius = w * 0.016f, center = Offset(doorLeft + doorW * 0.78f, doorTop + doorH * 0.48f))
    }

    // --- Vindauge: to stk., med kryss frå 4. steg ---
    val winSize = minOf(houseW, houseH) * 0.22f
    // winSize is 0.22 of the smaller house side; with s = 120 that is 10.56, and winTop is 62.88.
    val winTop = houseTop + houseH * 0.16f
    val winAlpha = if (stage >= 4) 1f else 0.45f   // 4. klarare vindauge
    val leftWinX = houseLeft + houseW * 0.12f
    val rightWinX = houseLeft + houseW * 0.66f

    // Both windows share winTop, winSize and winAlpha; below stage 4 they are drawn at 0.45 alpha
    // with no crossbars.
    fun windowAt(x: Float) {
        drawRoundRect(
            color = window.copy(alpha = winAlpha),
            topLeft = o(x, winTop),
            size = Size(winSize, winSize),
            cornerRadius = CornerRadius(w * 0.018f)
        )
        // The crossbars always use the wallNice colour for the current palette, whatever the wall
        // colour is at this stage.
        if (stage >= 4) {
            drawLine(wallNice, o(x + winSize / 2f, winTop), o(x + winSize / 2f, winTop + winSize), strokeWidth = 2.4f)
            drawLine(wallNice, o(x, winTop + winSize / 2f), o(x + winSize, winTop + winSize / 2f), strokeWidth = 2.4f)
        }
    }
    windowAt(leftWinX)
    windowAt(rightWinX)

    // --- Steinar ved grunnmuren (steg 1–3: ein per steg) ---
    if (stage >= 1) {
        // min(stage, 3) gives one to three stones spaced 0.12·w apart; stage 2 puts them at
        // houseLeft + 0.04·w and houseLeft + 0.16·w. They are drawn after the door, so where the
        // second or third reaches into the door's lower part it paints over it.
        for (i in 0 until min(stage, 3)) {
            drawRoundRect(
                color = Color(0xFFBCAAA4),
                topLeft = o(houseLeft + w * 0.04f + i * w * 0.12f, groundTop - h * 0.09f),
                size = Size(w * 0.09f, h * 0.055f),
                cornerRadius = CornerRadius(w * 0.02f)
            )
        }
    }

    // --- Blomar i hagen (steg 5) ---
    if (stage >= 5) {
        // The flower positions are fractions of the whole square, not of the house, so they stay
        // put if the house proportions change.
        drawCircle(Color(0xFFFF8A80), radius = w * 0.028f, center = o(w * 0.16f, h * 0.88f))
        drawCircle(Color(0xFFFFF176), radius = w * 0.024f, center = o(w * 0.84f, h * 0.90f))
        drawCircle(Color(0xFFCE93D8), radius = w * 0.022f, center = o(w * 0.10f, h * 0.92f))
    }

    // --- Pipe (steg 7) ---
    if (stage >= 7) {
        val chimX = houseLeft + houseW * 0.72f
        val chimW = w * 0.07f
        // The chimney starts 0.04·h below the peak and runs to 0.04·h below houseTop; with s = 120
        // that is y 34.8 to 60. It is drawn after the roof, so it shows in front of it.
        val chimTop = roofPeakY + h * 0.04f
        drawRoundRect(
            color = Color(if (night) 0xFF4E342E else 0xFF8D6E63),
            topLeft = o(chimX, chimTop),
            size = Size(chimW, houseTop - chimTop + h * 0.04f),
            cornerRadius = CornerRadius(3f)
        )
    }

    // --- Røyk (steg 8) ---
    if (stage >= 8) {
        // The smoke is placed relative to the roof peak and the house width, not relative to
        // chimX.
        drawCircle(Color.White.copy(alpha = 0.55f), radius = w * 0.032f, center = o(houseLeft + houseW * 0.80f, roofPeakY + h * 0.02f))
        drawCircle(Color.White.copy(alpha = 0.35f), radius = w * 0.042f, center = o(houseLeft + houseW * 0.88f, roofPeakY - h * 0.01f))
    }

    // --- Flagg på toppen (steg 9) ---
    if (stage >= 9) {
        val flagX = midX
        // The pole runs from 0.02·h below the peak to 0.08·h above it, and the flag's triangle
        // spans from the pole's top, 0.12·w to the right, and back to the peak.
        drawLine(Color(0xFFFFC107), o(flagX, roofPeakY + h * 0.02f), o(flagX, roofPeakY - h * 0.08f), strokeWidth = 4f)
        val flag = Path().apply {
            moveTo(flagX, roofPeakY - h * 0.08f)
            lineTo(flagX + w * 0.12f, roofPeakY - h * 0.04f)
            lineTo(flagX, roofPeakY)
            close()
        }
        drawPath(flag, color = Color(0xFFFFEE58))
    }

    // --- Sol / måne i øvre hjørne (steg 10) ---
    if (stage >= 10) {
        // Sun and moon share the same position and size; only the colour depends on night.
        drawCircle(
            if (night) Color(0xFFFFF59D) else Color(0xFFFFEE58),
            radius = w * 0.045f,
            center = o(w * 0.88f, h * 0.16f)
        )
    }

    // Tynn kant rundt veggen
    drawRoundRect(
        color = Color.Black.copy(alpha = 0.08f),
        topLeft = o(houseLeft, houseTop),
        size = Size(houseW, houseH),
        cornerRadius = CornerRadius(w * 0.03f),
        style = Stroke(width = 2f)
    )
}
