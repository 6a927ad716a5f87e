/*
 * Defines the fixed ARGB colors of the learning screens, grouped as sky and grass backgrounds,
 * translucent panels, text ink, accents, lesson background ends and sky decorations.
 */
package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

/** Learning-module color palette (playful, kid-friendly). */
object LearningColors {
    /**
     * Values are 0xAARRGGBB, so a leading 0xFF byte means fully opaque.
     */
    val skyTop = Color(0xFF7EC8E3)
    val skyMid = Color(0xFFC5E8F5)
    val grass = Color(0xFFA8D98A)
    val grassDeep = Color(0xFF7CB86A)

    /**
     * Alpha 0xE6 (230/255) makes the panel about 90% opaque white. panelSoft's 0xEE is about 93%.
     */
    val panel = Color(0xE6FFFFFF)
    val panelSoft = Color(0xEEFFF8E7)
    val bubble = Color(0xFFFFF6C8)
    val ink = Color(0xFF3E2723)
    val inkSoft = Color(0xFF5D4037)

    val accentPurple = Color(0xFF7E57C2)
    val accentTeal = Color(0xFF00897B)
    val accentOrange = Color(0xFFFFB74D)
    val gold = Color(0xFFFFC107)
    val honey = Color(0xFFFFE082)
    val lockSoft = Color(0xFFB0BEC5)

    val canvasBg = Color(0xFFFFFDF7)

    val lessonBgTop = Color(0xFFD6F0FF)
    val lessonBgBottom = Color(0xFFE8F8E0)

    val sun = Color(0xFFFFF59D)
    /**
     * Alpha 0xCC (204/255) leaves the cloud about 80% opaque white.
     */
    val cloud = Color(0xCCFFFFFF)
}
