/*
 * As a DisposableEffect result, dispose first detaches the onSpeakingChanged listener, then shuts
 * the speech helper down and stops SoftAmbient.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect'i puhastus: peatab kõne ja taustaheli. */
class SpeechDisposable(private val speech: ToomasSpeechHelper) : DisposableEffectResult {
    override fun dispose() {
        speech.onSpeakingChanged = null
        speech.shutdown()
        SoftAmbient.stop()
    }
}
