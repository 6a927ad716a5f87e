package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** Detaches the speaking callback and shuts the speech helper down when the effect leaves composition. */
class SpeechDisposableEffect(private val helper: ToomasSpeechHelper) : DisposableEffectResult {
    override fun dispose() {
        // The callback is cleared before shutdown, so no speaking-state update reaches the
        // composition being left.
        helper.setOnSpeakingChanged(null)
        helper.shutdown()
    }
}
