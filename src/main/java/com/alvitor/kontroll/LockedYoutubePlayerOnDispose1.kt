/*
 * A Compose effect result whose dispose does nothing, so no cleanup runs.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

class LockedYoutubePlayerOnDispose1() : DisposableEffectResult {
    override fun dispose() {
    }
}
