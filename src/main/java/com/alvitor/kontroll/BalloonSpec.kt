/*
 * Data class holding one balloon's position fraction, color, size, rise duration and wobble.
 */
package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

internal data class BalloonSpec(
    val id: Long,
    val xFrac: Float,
    val color: Color,
    val sizeDp: Float,
    val riseMs: Int,
    val wobble: Float,
)
