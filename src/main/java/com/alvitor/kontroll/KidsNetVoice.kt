/*
 * speak never invokes onStart or onDone, so callers learn of start and end only through the
 * text-to-speech path they run in onFallbackToTts. stopCurrent does nothing.
 */
package com.alvitor.kontroll

import android.content.Context

/**
 * Stand-in for Toomas's network voice. The code names no voice server, so there is none to call:
 * every request is handed straight to the device's text-to-speech through [speak]'s
 * onFallbackToTts, and this object plays nothing itself.
 */
object KidsNetVoice {
    fun speak(
        context: Context,
        text: String,
        onStart: () -> Unit,
        onDone: () -> Unit,
        onFallbackToTts: () -> Unit,
    ) {
        onFallbackToTts()
    }

    fun stopCurrent() {}
}
