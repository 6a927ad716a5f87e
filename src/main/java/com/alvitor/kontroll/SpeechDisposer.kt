/*
 * Compose effect cleanup: it detaches the speaking-change callback, then shuts the speech helper
 * down.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

class SpeechDisposer(private val speech: ToomasSpeechHelper) : DisposableEffectResult {
    override fun dispose() {
        speech.onSpeakingChanged = null
        speech.shutdown()
    }
}
