package com.alvitor.kontroll

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.ComponentActivity

/**
 * Parent-controlled way out of the launcher, gated by a SharedPreferences flag.
 */
object AppExitGate {
    const val PREF_EXIT_ALLOWED = "exit_allowed"

    /**
     * All exit state lives in the private "restriction_prefs" file, shared by every method here.
     */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)

    /** True only while the parent has explicitly allowed exit. */
    fun isExitAllowed(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(PREF_EXIT_ALLOWED, false)

    fun setExitAllowed(prefs: SharedPreferences, allowed: Boolean) {
        // apply() persists asynchronously, but readers in this process see the new value at once.
        prefs.edit().putBoolean(PREF_EXIT_ALLOWED, allowed).apply()
        Log.i("LapseKontroll", "EVENT exit_allowed | value=$allowed")
    }

    /**
     * Clears the exit flag if it is set; meant to run on (re)start.
     */
    fun clearOnBoot(prefs: SharedPreferences) {
        // Writes and logs only when the flag is set, so a normal start leaves prefs untouched.
        if (prefs.getBoolean(PREF_EXIT_ALLOWED, false)) {
            prefs.edit().putBoolean(PREF_EXIT_ALLOWED, false).apply()
            Log.i("LapseKontroll", "EVENT exit_allowed | cleared_on_boot")
        }
    }

    /**
     * Releases the lock task, hides the block overlay and hands the user to
     * another app's home activity; without one, the task is moved to the back.
     * Finally the activity's task is finished.
     */
    fun leaveToSystem(activity: ComponentActivity) {
        try {
            activity.stopLockTask()
        } catch (e: Exception) {
            // Not in lock task mode.
        }
        // The overlay is hidden before switching away, whether or not lock task was active.
        MonitoringService.hideBlockOverlayNow()
        try {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            @Suppress("DEPRECATION")
            val activities = activity.packageManager
                .queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)
                .mapNotNull { it.activityInfo }
            // First home activity that belongs to another package.
            val launcher = activities
                .firstOrNull { it.packageName != activity.packageName }
            // Skipping this package's own home activity keeps the user from landing back in this
            // launcher.
            if (launcher != null) {
                activity.startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setClassName(launcher.packageName, launcher.name)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                )
            } else {
                activity.moveTaskToBack(true)
            }
        } catch (e: Exception) {
            // Last resort: park the task in the background.
            try {
                activity.moveTaskToBack(true)
            } catch (e2: Exception) {
                // Nothing left to try.
            }
        }
        try {
            // finishAndRemoveTask also drops the task from recents. finishAffinity is used only if
            // it throws.
            activity.finishAndRemoveTask()
        } catch (e: Exception) {
            activity.finishAffinity()
        }
        Log.i("LapseKontroll", "EVENT app_exit | left_to_system")
    }
}
