/*
 * Cleanup for an effect: unhooks the speaking callback, shuts down speech, then releases sound
 * effects.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

internal class SpeechSfxDisposable(
    private val speech: ToomasSpeechHelper,
    private val sfx: DrawSfx,
) : DisposableEffectResult {
    override fun dispose() {
        speech.onSpeakingChanged = null
        speech.shutdown()
        sfx.release()
    }
}
