package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Detaches the speaking listener and releases the speech engine when the shop leaves composition.
internal fun DisposableEffectScope.disposeShopSpeech(speech: ToomasSpeechHelper): DisposableEffectResult =
    onDispose {
        // Clearing the listener before shutdown means no speaking-state change during shutdown
        // reaches the shop.
        speech.onSpeakingChanged = null
        speech.shutdown()
    }
