package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffect] cleanup in [MainLauncherUI]: shuts down the greeting speech helper. */
class SpeechShutdownDisposable(
    private val greetSpeech: ToomasSpeechHelper,
) : DisposableEffectResult {
    /**
     * This runs when the effect ends, so the helper does not outlive the screen.
     */
    override fun dispose() {
        greetSpeech.shutdown()
    }
}
