package com.alvitor.kontroll

import androidx.compose.ui.geometry.Offset

/**
 * Emakeeli numbri joonistamise juhised alvitor.
 */
data class NumberTemplate(
    val digit: Int,
    val strokes: List<List<Offset>>,
    val steps: List<NumberDrawStep>,
    val displayLabel: String = digit.toString(),
    val spokenName: String = digit.toString(),
)
