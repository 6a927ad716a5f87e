/*
 * Colour tables of the drawing screen, each entry a colour paired with its Estonian name, plus
 * lookups from colour back to name and the rainbow brush's colour along a stroke. Lookups match by
 * exact Color equality, so a colour that differs from the table in any channel gets a blank name.
 */
package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

/** The brush colours of the drawing screen with the names Toomas says for them. */
internal val DrawPalette = listOf(
    Color(0xFFE53935) to "punane",
    Color(0xFFFF9800) to "oranž",
    Color(0xFFFFEB3B) to "kollane",
    Color(0xFF43A047) to "roheline",
    Color(0xFF1E88E5) to "sinine",
    Color(0xFF8E24AA) to "lilla",
    Color(0xFF795548) to "pruun",
    Color(0xFF212121) to "must",
)

/** The paper colours; the first is the board's own starting paper. */
internal val PaperPalette = listOf(
    Color(0xFFFFFCF5) to "kreemjas paber",
    Color(0xFFD6F0FF) to "taevasinine paber",
    Color(0xFFFCE4EC) to "roosa paber",
    Color(0xFFE8F5E9) to "roheline paber",
    Color(0xFFFFF9C4) to "kollane paber",
)

/** The Estonian name of a brush colour; blank for a colour that is not in [DrawPalette]. */
fun paletteColorNameEt(color: Color): String = DrawPalette.firstOrNull { it.first == color }?.second ?: ""

/** The Estonian name of a paper colour; blank for a colour that is not in [PaperPalette]. */
fun paperColorNameEt(color: Color): String = PaperPalette.firstOrNull { it.first == color }?.second ?: ""

/**
 * The rainbow brush's colour after [distance] px of stroke: the hue goes once round the colour
 * wheel every 40 brush widths (at least 240 px), so a thick brush changes colour more slowly.
 */
fun rainbowArgbAt(distance: Float, width: Float): Int {
    // E.g. width 3 gives 120, which is raised to 240; width 10 gives 400.
    val period = (width * 40f).coerceAtLeast(240f)
    // With distance 300 and period 240: 60 / 240 × 360 gives a hue of 90°.
    val hue = (distance % period) / period * 360f
    // Saturation 0.9 and full value keep every hue bright.
    return android.graphics.Color.HSVToColor(floatArrayOf(hue, 0.9f, 1f))
}
