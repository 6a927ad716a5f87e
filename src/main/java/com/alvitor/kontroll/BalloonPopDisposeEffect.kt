/*
 * On dispose, detaches the speaking callback before shutting down speech, then releases the sound
 * effects.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

internal class BalloonPopDisposeEffect(
    private val speech: ToomasSpeechHelper,
    private val sfx: DrawSfx,
) : DisposableEffectResult {
    override fun dispose() {
        speech.onSpeakingChanged = null
        speech.shutdown()
        sfx.release()
    }
}
