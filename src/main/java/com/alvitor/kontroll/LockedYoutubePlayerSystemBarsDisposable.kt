/*
 * This object is returned from a DisposableEffect, so dispose runs when the effect leaves
 * composition or restarts. It uses the controller and window captured at creation to bring the
 * bars back.
 */
package com.alvitor.kontroll

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class LockedYoutubePlayerSystemBarsDisposable(
    private val controller: WindowInsetsControllerCompat,
    private val window: Window,
) : DisposableEffectResult {
    /**
     * On leaving, the system bars are shown again and content keeps drawing behind them.
     */
    override fun dispose() {
        controller.show(WindowInsetsCompat.Type.systemBars())
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }
}
