/*
 * A Compose effect result whose dispose is empty, so disposal does nothing.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

class ToomasTvScreenNoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
