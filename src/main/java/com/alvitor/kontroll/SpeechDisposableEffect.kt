package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

class SpeechDisposableEffect(
    private val speech: ToomasSpeechHelper,
) : DisposableEffectResult {
    override fun dispose() {
        // Detach the listener before shutdown, so nothing is notified during teardown.
        speech.setOnSpeakingChanged(null)
        speech.shutdown()
    }
}
