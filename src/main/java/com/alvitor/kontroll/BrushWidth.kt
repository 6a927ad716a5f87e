/*
 * Three brush sizes, each pairing a stroke width, a preview width and a label.
 */
package com.alvitor.kontroll

internal enum class BrushWidth(
    val widthDp: Float,
    val previewDp: Float,
    val labelEt: String,
) {
    Thin(8f, 6f, "Peenike"),
    Medium(18f, 12f, "Keskmine"),
    Thick(32f, 18f, "Paks"),
}
