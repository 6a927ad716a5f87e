package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** Nothing to restore on dispose. */
class LandscapeWhileActiveNoOp : DisposableEffectResult {
    /**
     * Nothing is held by this result, so disposing it leaves orientation as it is.
     */
    override fun dispose() {}
}
