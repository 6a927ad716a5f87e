/*
 * Detaches the given lifecycle observer from its owner when the surrounding effect leaves
 * composition or restarts, so it stops receiving lifecycle events.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffect] cleanup in [MainLauncherUI]: removes lifecycle observer. */
class MainLauncherObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
