/*
 * Reacts to boot, package-replaced and vendor quick-boot broadcasts. It clears the exit gate,
 * starts monitoring, and then opens the kid UI after a 700 ms delay. goAsync keeps the broadcast
 * alive until that delayed step calls finish.
 */
package com.alvitor.kontroll

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action returns before goAsync, so nothing runs and nothing needs finishing.
        if (!isBootAction(intent.action)) return

        AppLog.event("boot_received", intent.action ?: "")
        val pending = goAsync()
        try {
            // Each step has its own try, so a failure in one still lets the later steps run.
            AppExitGate.clearOnBoot(AppExitGate.prefs(context))
        } catch (_: Exception) {}

        try {
            MonitoringService.startAfterBoot(context)
        } catch (e: Exception) {
            Log.w("LapseKontroll", "boot startAfterBoot: ${e.message}")
        }

        // pending lõpetatakse alles pärast viivitusega UI avamist.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                MonitoringService.openKidUiIfUnlocked(context)
            } catch (e: Exception) {
                Log.w("LapseKontroll", "boot openKidUi: ${e.message}")
            } finally {
                try { pending.finish() } catch (_: Exception) {}
            }
        }, 700L)
    }

    companion object {
        /**
         * True only for the five listed actions; null yields false.
         */
        fun isBootAction(action: String?): Boolean =
            action == Intent.ACTION_BOOT_COMPLETED ||
                action == Intent.ACTION_LOCKED_BOOT_COMPLETED ||
                action == Intent.ACTION_MY_PACKAGE_REPLACED ||
                action == "android.intent.action.QUICKBOOT_POWERON" ||
                action == "com.htc.intent.action.QUICKBOOT_POWERON"
    }
}
