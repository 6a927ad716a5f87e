package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

/** Learning-module color palette (playful, kid-friendly). */
object LearningColors {
    val SkyTop = Color(0xFF7EC8E3)
    val SkyMid = Color(0xFFC5E8F5)
    val Grass = Color(0xFFA8D98A)
    val GrassDeep = Color(0xFF7CB86A)

    /**
     * Alpha 0xE6 (230/255) makes the panel about 90% opaque white. PanelSoft's 0xEE is about 93%.
     */
    val Panel = Color(0xE6FFFFFF)
    val PanelSoft = Color(0xEEFFF8E7)
    val Bubble = Color(0xFFFFF6C8)
    val Ink = Color(0xFF3E2723)
    val InkSoft = Color(0xFF5D4037)

    val AccentPurple = Color(0xFF7E57C2)
    val AccentTeal = Color(0xFF00897B)
    val AccentOrange = Color(0xFFFFB74D)
    val Gold = Color(0xFFFFC107)
    val Honey = Color(0xFFFFE082)
    val LockSoft = Color(0xFFB0BEC5)

    val CanvasBg = Color(0xFFFFFDF7)

    val LessonBgTop = Color(0xFFD6F0FF)
    val LessonBgBottom = Color(0xFFE8F8E0)

    val Sun = Color(0xFFFFF59D)
    /**
     * Alpha 0xCC (204/255) leaves clouds about 80% opaque.
     */
    val Cloud = Color(0xCCFFFFFF)
}
