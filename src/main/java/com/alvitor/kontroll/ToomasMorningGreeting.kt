/*
 * Picks an Estonian greeting for the current hour and speaks it at most once per profile per
 * calendar day. maybeGreet checks and sets a per-day flag in shared preferences, builds the line
 * with lineForNow and passes it to the speech helper, then logs the event.
 */
package com.alvitor.kontroll

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ToomasMorningGreeting {
    private const val PREFS = "toomas_greetings"

    fun lineForNow(childName: String = ""): String {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Hours 5–10 map to morning, 11–16 to day and 17–21 to evening; 22 through 4 fall to the
        // plain greeting.
        val base = when (hour) {
            in 5..10 -> "Tere hommikust!"
            in 11..16 -> "Tere päevast!"
            in 17..21 -> "Tere õhtust!"
            else -> "Tere!"
        }
        val name = childName.trim()
        if (name.isEmpty()) return base
        val spoken = EstonianSpeechText.speakableName(name)
        val greet = base.trimEnd('!')
        return "$greet, $spoken!"
    }

    fun maybeGreet(context: Context, profileId: String, childName: String, speech: ToomasSpeechHelper): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val key = "greeted_${profileId}_$today"
        if (prefs.getBoolean(key, false)) return false
        // The flag is stored before speaking, so a speech failure does not allow a second attempt
        // that day.
        prefs.edit().putBoolean(key, true).apply()
        val line = lineForNow(childName)
        speech.speakLocal(line)
        AppLog.event("toomas_morning_greet", "profile=$profileId hour=${Calendar.getInstance().get(Calendar.HOUR_OF_DAY)}")
        return true
    }
}
