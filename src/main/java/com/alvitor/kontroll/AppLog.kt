/*
 * Writes info-level log lines prefixed with EVENT under one tag, where screen and learn both route
 * through event and learn also records the result in a per-profile DailyLearningStore.
 */
package com.alvitor.kontroll

import android.content.Context
import android.util.Log

object AppLog {
    const val TAG = "LapseKontroll"

    fun event(action: String, detail: String = "") {
        val msg = if (detail.isBlank()) "EVENT $action" else "EVENT $action | $detail"
        Log.i(TAG, msg)
    }

    fun screen(name: String, detail: String = "") {
        event("screen_$name", detail)
    }

    fun learn(context: Context, profileId: String, kind: String, id: String, result: String, extra: String = "") {
        // The trim removes the trailing space left behind when extra is empty.
        val detail = "profile=$profileId id=$id result=$result $extra".trim()
        event("learn_$kind", detail)
        DailyLearningStore(context, profileId).add(kind, id, result)
    }
}
