/*
 * Private value type for one confetti piece, visible only within this file.
 */
package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

private data class ConfettiPiece(
    val xFrac: Float,
    val color: Color,
    val size: Float,
    val drift: Float,
    val delay: Float,
    val round: Boolean,
)
