/*
 * Reads two policy values from the private "restriction_prefs" file on each call, defaulting to
 * off and zero when unset.
 */
package com.alvitor.kontroll

import android.content.Context

/** The parent's policy flags, as stored in the app's preferences. */
object PolicyStore {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)

    fun strictModeOn(ctx: Context): Boolean = prefs(ctx).getBoolean("strict_mode", false)

    fun warningsToday(ctx: Context): Int = prefs(ctx).getInt("warnings_today", 0)
}
