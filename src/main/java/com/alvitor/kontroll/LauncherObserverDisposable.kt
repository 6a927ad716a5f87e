/*
 * Removes a lifecycle observer when its composable effect is disposed; if the activity is null,
 * disposal does nothing.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.DisposableEffectResult

/** [DisposableEffect] cleanup: removes lifecycle observer. */
private class LauncherObserverDisposable(
    private val activity: androidx.activity.ComponentActivity?,
    private val observer: androidx.lifecycle.LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.lifecycle?.removeObserver(observer)
    }
}
