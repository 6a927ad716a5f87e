/*
 * Keeps a play-time total per profile and per day in SharedPreferences, and measures the current
 * play segment with the monotonic SystemClock.elapsedRealtime clock. Every public read or write
 * first calls ensureDay, which zeroes a profile's used and bonus totals when the stored day string
 * differs from today's. onKidSessionTick moves elapsed time from the in-memory segment start into
 * the stored total. getUsedMs adds any still-open segment on top of that total. The limit checks
 * compare this sum with base minutes plus the granted bonus.
 */
package com.alvitor.kontroll

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tracks the child's local play time per profile and day,
 * and lets parents grant extra time for today.
 */
object LocalPlayTimeTracker {
    private const val PREFS = "restriction_prefs"
    private const val KEY_DAY_PREFIX = "local_play_day_"
    private const val KEY_USED_PREFIX = "local_play_used_ms_"
    private const val KEY_BONUS_PREFIX = "local_play_bonus_ms_"
    private const val KEY_TICK_AT = "local_play_tick_at_elapsed"

    /**
     * Start of the open segment on the elapsedRealtime clock, or 0 when no segment is open. It
     * lives only in memory, is a single value for all profiles, and starts at 0 in each new
     * process; Volatile makes a write on one thread visible to others.
     */
    @Volatile
    private var segmentStartElapsed: Long = 0L

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Local calendar date in the default time zone, as eight digits; any change in this string
     * starts a new day for every profile.
     */
    private fun dayKey(): String {
        return SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
    }

    private fun usedKey(profileId: String) = KEY_USED_PREFIX + profileId
    private fun bonusKey(profileId: String) = KEY_BONUS_PREFIX + profileId
    private fun dayStoreKey(profileId: String) = KEY_DAY_PREFIX + profileId

    /**
     * Runs before every read, so the first call after midnight, or the first call ever for a
     * profile, sees zero used time and zero bonus. apply updates the in-memory preferences at
     * once, so the reads that follow in the same call already see the zeros.
     */
    private fun ensureDay(prefs: SharedPreferences, profileId: String) {
        val today = dayKey()
        val stored = prefs.getString(dayStoreKey(profileId), null)
        if (stored != today) {
            prefs.edit()
                .putString(dayStoreKey(profileId), today)
                .putLong(usedKey(profileId), 0L)
                .putLong(bonusKey(profileId), 0L)
                .apply()
        }
    }

    /**
     * Call periodically while the child plays. Pass [counting] false to end the current segment.
     */
    fun onKidSessionTick(context: Context, profileId: String, counting: Boolean) {
        val prefs = prefs(context)
        ensureDay(prefs, profileId)
        val now = SystemClock.elapsedRealtime()
        if (!counting) {
            // getUsedMs counts the open segment too, so its time is saved before the segment ends.
            val used = getUsedMs(context, profileId)
            segmentStartElapsed = 0L
            prefs.edit().putLong(usedKey(profileId), used).remove(KEY_TICK_AT).apply()
            return
        }
        // The first counting tick only opens a segment and adds no time; time is counted from this
        // moment on.
        if (segmentStartElapsed == 0L) {
            segmentStartElapsed = now
            prefs.edit().putLong(KEY_TICK_AT, now).apply()
            return
        }
        // Gaps under 250 ms are skipped without moving the segment start, so they roll into the
        // next tick: with a start of 10_000, a tick at 10_100 adds nothing and a tick at 10_400
        // adds 400.
        val delta = (now - segmentStartElapsed).coerceAtLeast(0L)
        if (delta < 250L) return
        segmentStartElapsed = now
        // Reads the stored total rather than getUsedMs, because the open segment's time is exactly
        // delta and is being moved into storage here.
        val used = prefs.getLong(usedKey(profileId), 0L) + delta
        prefs.edit()
            .putLong(usedKey(profileId), used)
            .putLong(KEY_TICK_AT, now)
            .apply()
    }

    fun getUsedMs(context: Context, profileId: String): Long {
        val prefs = prefs(context)
        ensureDay(prefs, profileId)
        var used = prefs.getLong(usedKey(profileId), 0L)
        // Stored total plus the running segment; e.g. 600_000 stored and a segment opened 5_000 ms
        // ago gives 605_000.
        if (segmentStartElapsed > 0L) {
            used += (SystemClock.elapsedRealtime() - segmentStartElapsed).coerceAtLeast(0L)
        }
        return used
    }

    fun getBonusMs(context: Context, profileId: String): Long {
        val prefs = prefs(context)
        ensureDay(prefs, profileId)
        return prefs.getLong(bonusKey(profileId), 0L)
    }

    fun getEffectiveLimitMs(context: Context, profileId: String, baseLimitMinutes: Int): Long {
        // Base minutes below 1 count as 1 minute. For example, 30 minutes with a 300_000 ms bonus
        // gives 1_800_000 + 300_000 = 2_100_000 ms.
        val base = baseLimitMinutes.coerceAtLeast(1) * 60_000L
        return base + getBonusMs(context, profileId)
    }

    fun isLimitExceeded(context: Context, profileId: String, baseLimitMinutes: Int): Boolean {
        // Uses >=, so reaching the limit to the exact millisecond already counts as exceeded.
        return getUsedMs(context, profileId) >= getEffectiveLimitMs(context, profileId, baseLimitMinutes)
    }

    fun grantExtraMs(context: Context, profileId: String, extraMs: Long) {
        val prefs = prefs(context)
        ensureDay(prefs, profileId)
        val cur = prefs.getLong(bonusKey(profileId), 0L)
        // A negative request adds nothing, so the bonus never shrinks here, while the log line
        // records the requested value before clamping. ensureDay zeroes the bonus again on the
        // next day.
        prefs.edit().putLong(bonusKey(profileId), cur + extraMs.coerceAtLeast(0L)).apply()
        AppLog.event("play_time_grant", "profile=$profileId extraMs=$extraMs")
    }

    fun grantExtraMinutes(context: Context, profileId: String, minutes: Int) {
        // Minutes below 1 become one minute, so 0 grants 60_000 ms.
        grantExtraMs(context, profileId, minutes.coerceAtLeast(1) * 60_000L)
    }

    fun resetToday(context: Context, profileId: String) {
        val prefs = prefs(context)
        ensureDay(prefs, profileId)
        // Closes any open segment without saving its time, then zeroes today's used time and
        // bonus; the next counting tick opens a fresh segment.
        segmentStartElapsed = 0L
        prefs.edit()
            .putLong(usedKey(profileId), 0L)
            .putLong(bonusKey(profileId), 0L)
            .remove(KEY_TICK_AT)
            .apply()
        AppLog.event("play_time_reset", "profile=$profileId")
    }
}
