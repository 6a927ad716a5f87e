/*
 * Decides whether the device counts as locked by combining power, display and keyguard state. It
 * also keeps the time the user was last marked present. The two checks swallow exceptions and
 * return false on failure. shouldYieldToSystemLock is true if either check is true.
 * shouldGuardShadeOnLock needs the screen on and the keyguard up.
 */
package com.alvitor.kontroll

import android.app.KeyguardManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.PowerManager
import android.view.Display

/**
 * True lock state: screen off or keyguard on.
 */
object DeviceLockGate {

    /**
     * Volatile, so a timestamp written on one thread is seen by recentlyUnlocked on another.
     */
    @Volatile
    private var lastUserPresentMs: Long = 0L

    fun noteUserPresent() {
        lastUserPresentMs = System.currentTimeMillis()
    }

    /**
     * Example: noted at 10000 ms and checked at 12000 ms gives 2000 < 3000, so true. Before any
     * note the timestamp is 0, which gives false.
     */
    fun recentlyUnlocked(windowMs: Long = 3000L): Boolean =
        System.currentTimeMillis() - lastUserPresentMs < windowMs

    fun isScreenOff(context: Context): Boolean {
        return try {
            val pm = context.getSystemService(PowerManager::class.java) ?: return true
            // A missing PowerManager or a non-interactive device counts as screen off.
            if (!pm.isInteractive) return true
            val dm = context.getSystemService(DisplayManager::class.java)
            val state = dm?.getDisplay(Display.DEFAULT_DISPLAY)?.state
            // A null display state counts as on; any state other than STATE_ON counts as off.
            state != null && state != Display.STATE_ON
        } catch (_: Exception) {
            false
        }
    }

    fun isKeyguardShowing(context: Context): Boolean {
        return try {
            val km = context.getSystemService(KeyguardManager::class.java) ?: return false
            km.isKeyguardLocked || km.isDeviceLocked
        } catch (_: Exception) {
            false
        }
    }

    /** Screen off or keyguard showing. */
    fun shouldYieldToSystemLock(context: Context): Boolean =
        isScreenOff(context) || isKeyguardShowing(context)

    /** Locked with screen on. */
    fun shouldGuardShadeOnLock(context: Context): Boolean =
        !isScreenOff(context) && isKeyguardShowing(context)
}
