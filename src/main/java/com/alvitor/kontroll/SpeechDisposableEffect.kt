package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** Detaches the speaking callback and shuts the speech helper down when the effect leaves composition. */
class SpeechDisposableEffect(
    private val speech: ToomasSpeechHelper,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener before shutdown, so nothing is notified during teardown.
        speech.onSpeakingChanged = null
        speech.shutdown()
    }
}
