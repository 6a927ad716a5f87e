/*
 * Value type bundling a lesson's id, name, display color and question text.
 */
package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

data class ColorLesson(
    val id: String,
    val nameEt: String,
    val color: Color,
    val ask: String,
)
