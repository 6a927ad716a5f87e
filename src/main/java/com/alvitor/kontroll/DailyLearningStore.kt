/*
 * Records learning events per profile and per calendar day as a JSON array in SharedPreferences,
 * and reads them back for display. add appends one object and trims the array. todayEntries parses
 * the array into DayEntry values, and parentLine turns each entry's kind and result into a
 * readable line.
 */
package com.alvitor.kontroll

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class DailyLearningStore(
    context: Context,
    private val profileId: String,
) {
    private val prefs = context.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)
    /**
     * The date is fixed when the store is built, so an instance kept past midnight keeps using the
     * earlier day's key.
     */
    private val dayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun key() = "learn_day_${profileId}_$dayKey"

    data class DayEntry(
        val timeMs: Long,
        val kind: String,
        val id: String,
        val result: String,
    ) {
        /**
         * Unknown kinds fall back to "kind: id" and unknown results appear verbatim; success, ok
         * and win all map to selge.
         */
        fun parentLine(): String = when (kind) {
            "letter" -> "Täht: $id (häälik)"
            "number" -> "Number: $id"
            "puzzle" -> "Pusle: $id"
            "rocket" -> "Rakett: $id tähte"
            "demo" -> "Teema demo: $id"
            "maze" -> "Labürint $id"
            "bonus" -> "Boonusmäng: $id"
            "color" -> "Värv: $id"
            "count" -> "Loendamine: $id"
            "shape" -> "Kujund: $id"
            "compare" -> "Võrdlemine: $id"
            else -> "$kind: $id"
        } + " — " + when (result) {
            "success", "ok", "win" -> "selge"
            "fail" -> "proovis"
            "start" -> "alustas"
            else -> result
        }
    }

    fun add(kind: String, id: String, result: String) {
        val arr = JSONArray(prefs.getString(key(), "[]"))
        arr.put(
            JSONObject()
                .put("t", System.currentTimeMillis())
                .put("kind", kind)
                .put("id", id)
                .put("result", result)
        )
        // Drops the oldest entries until at most 80 remain; for example, 81 entries lose index 0.
        while (arr.length() > 80) arr.remove(0)
        prefs.edit().putString(key(), arr.toString()).apply()
    }

    fun todayEntries(): List<DayEntry> {
        val arr = JSONArray(prefs.getString(key(), "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Missing fields become 0 or an empty string through the opt getters instead of
            // throwing.
            DayEntry(
                timeMs = o.optLong("t"),
                kind = o.optString("kind"),
                id = o.optString("id"),
                result = o.optString("result"),
            )
        }
    }
}
