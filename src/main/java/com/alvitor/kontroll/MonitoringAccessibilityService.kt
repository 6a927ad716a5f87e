/*
 * An accessibility service that acts only on window-state changes, feeding the front package and
 * class to ForegroundTracker before choosing a MonitoringService call. The companion's instance is
 * set when the system connects the service and cleared on destroy, so other code reaches the live
 * service only while it runs. isEnabled answers from the secure settings list of enabled services,
 * whether or not the service is connected.
 */
package com.alvitor.kontroll

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent

/**
 * Reports each window that comes to the front to [ForegroundTracker], closes the notification
 * shade and asks the monitoring service to pull back at once.
 */
class MonitoringAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // A null event also stops here, because null never equals the event-type constant.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        ForegroundTracker.update(pkg, event.className?.toString())
        // Any package whose name contains "systemui", in any case, collapses the shade. The app's
        // own package triggers neither call.
        if (pkg.contains("systemui", true)) MonitoringService.collapseStatusBarNow()
        else if (pkg != packageName) MonitoringService.pullBackIfNeeded()
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile so a value set on the service's thread is seen by other threads reading it.
         */
        @Volatile
        var instance: MonitoringAccessibilityService? = null
            private set

        fun isEnabled(context: Context): Boolean {
            val me = ComponentName(context, MonitoringAccessibilityService::class.java).flattenToString()
            // An unset setting means no service is enabled, so the answer is false.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            // The setting is a colon-separated list of flattened component names, compared here
            // ignoring case.
            return enabled.split(':').any { it.equals(me, ignoreCase = true) }
        }
    }
}
