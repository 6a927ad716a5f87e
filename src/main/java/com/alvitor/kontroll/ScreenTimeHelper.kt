/*
 * Pure screen-time and bedtime calculations: formats durations as hour and minute text, parses and
 * builds "HH:mm" strings, checks whether a clock time falls inside a bedtime range, and finds the
 * start of the local day. Time-based functions take a Calendar that defaults to now, so a fixed
 * one can be passed in.
 */
package com.alvitor.kontroll

import java.util.Calendar

/** Puhas ekraaniaja ja uneaja arvutusloogika (unit-testitav). */
object ScreenTimeHelper {

    fun formatDuration(ms: Long): String {
        // Integer division drops leftover seconds: 5,430,000 ms gives 90 minutes, shown as "1h
        // 30min".
        val totalMinutes = ms / 60000L
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        return when {
            hours > 0 && minutes > 0 -> "${hours}h ${minutes}min"
            hours > 0 -> "${hours}h"
            else -> "$minutes min"
        }
    }

    fun formatMinutes(minutes: Int): String = formatDuration(minutes * 60_000L)

    /** Parsi "HH:mm" → (tund, minut) või null kui vigane. */
    fun parseTime(value: String): Pair<Int, Int>? {
        val parts = value.split(":")
        if (parts.size != 2) return null
        val h = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        // Out-of-range hours or minutes are rejected, but single digits like "7:5" still parse
        // because width isn't checked.
        if (h !in 0..23 || m !in 0..59) return null
        return h to m
    }

    fun toTimeString(hour: Int, minute: Int): String =
        "%02d:%02d".format(hour, minute)

    /**
     * Kas hetk kuulub uneaega. Toetab ka üle keskööd ulatuvat vahemikku
     * (nt 21:00 → 07:00).
     */
    fun isBedtimeActive(
        startTime: String,
        endTime: String,
        calendar: Calendar = Calendar.getInstance()
    ): Boolean {
        val start = parseTime(startTime) ?: return false
        val end = parseTime(endTime) ?: return false
        val startMinutes = start.first * 60 + start.second
        val endMinutes = end.first * 60 + end.second
        val nowMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

        // A start later than the end means the range wraps midnight: with 21:00–07:00 (1260 and
        // 420 minutes), 23:30 and 06:00 are active but noon is not.
        return if (startMinutes > endMinutes) {
            // Üle keskööd: nt 21:00–07:00
            nowMinutes >= startMinutes || nowMinutes < endMinutes
        } else {
            // The end is exclusive, so an equal start and end never match.
            nowMinutes in startMinutes until endMinutes
        }
    }

    /** Kalendripäeva algus epoch-ms kohaliku aja järgi. */
    fun dayStartMillis(calendar: Calendar = Calendar.getInstance()): Long {
        val c = calendar.clone() as Calendar
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
