package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposes of the speech helper when the effect leaves the composition.
 */
class SpeechDisposable(private val speech: ToomasSpeechHelper) : DisposableEffectResult {
    override fun dispose() {
        // The listener is cleared before shutdown, so nothing raised during shutdown reaches it.
        speech.setOnSpeakingChanged(null)
        speech.shutdown()
    }
}
