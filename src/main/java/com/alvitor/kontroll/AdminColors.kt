/*
 * Holds the fixed colors that all admin screens share; each value is a 0xAARRGGBB literal with FF
 * alpha, so every color is fully opaque.
 */
package com.alvitor.kontroll

import androidx.compose.ui.graphics.Color

/**
 * Shared color palette for the admin screens.
 */
internal object AdminColors {
    val Page = Color(0xFFEEF1F8)
    val Ink = Color(0xFF1A237E)
    val InkSoft = Color(0xFF37474F)
    val Muted = Color(0xFF78909C)
    val Accent = Color(0xFF3F51B5)
    val AccentSoft = Color(0xFFE8EAF6)
    val Card = Color(0xFFFFFFFF)
    val Ok = Color(0xFF2E7D32)
    val OkSoft = Color(0xFFE8F5E9)
    val Warn = Color(0xFFE65100)
    val WarnSoft = Color(0xFFFFF3E0)
    val Danger = Color(0xFFC62828)
    val DangerSoft = Color(0xFFFFEBEE)

    // Header gradient.
    val HeaderTop = Color(0xFF1A237E)
    /**
     * Lower stop of the header gradient; the upper stop, HeaderTop, has the same value as Ink.
     */
    val HeaderBottom = Color(0xFF3949AB)
}
