/*
 * Supplies a fixed list of six color lessons and a lookup by id.
 */
package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

object ColorLearningContent {
    /**
     * Builds a new list on each call.
     */
    fun all(): List<ColorLesson> = listOf(
        ColorLesson("yellow", "kollane", Color(0xFFFFEB3B), "Kus on kollane?"),
        ColorLesson("red", "punane", Color(0xFFE53935), "Kus on punane?"),
        ColorLesson("blue", "sinine", Color(0xFF1E88E5), "Kus on sinine?"),
        ColorLesson("green", "roheline", Color(0xFF43A047), "Kus on roheline?"),
        ColorLesson("orange", "oranž", Color(0xFFFF9800), "Kus on oranž?"),
        ColorLesson("purple", "lilla", Color(0xFF8E24AA), "Kus on lilla?"),
    )

    /**
     * Scans a fresh list; an unknown id makes first throw NoSuchElementException.
     */
    fun get(id: String): ColorLesson = all().first { it.id == id }
}
