package com.alvitor.kontroll

/** Ekraaniaja olek. */
data class ScreenTimeStatus(
    val usedMinutes: Int,
    val limitMinutes: Int,
    val limitEnabled: Boolean,
    val limitExceeded: Boolean,
    val bedtimeEnabled: Boolean,
    val bedtimeActive: Boolean,
    val bedtimeStart: String,
    val bedtimeEnd: String,
    val bonusMinutes: Int = 0,
    val effectiveLimitMinutes: Int = limitMinutes
)
