/*
 * Compose disposal hook that detaches the helper's speaking listener first, then shuts the speech
 * helper down.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** Releases speech when TraceLessonScreen leaves composition. */
class TraceLessonSpeechDisposable(
    private val speech: ToomasSpeechHelper,
) : DisposableEffectResult {
    override fun dispose() {
        speech.onSpeakingChanged = null
        speech.shutdown()
    }
}
