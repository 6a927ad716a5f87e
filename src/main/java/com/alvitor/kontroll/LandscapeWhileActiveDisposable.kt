/*
 * Compose disposal hook that hands orientation choice back to the system by clearing the
 * activity's requested orientation.
 */
package com.alvitor.kontroll

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

/** Restores unspecified screen orientation when AllowLandscapeWhileActive leaves composition. */
class LandscapeWhileActiveDisposable(
    private val activity: ComponentActivity,
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
