package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/**
 * Nothing to undo when this effect leaves composition.
 */
class ToomasTvScreenOnDispose1 : DisposableEffectResult {
    override fun dispose() {}
}
