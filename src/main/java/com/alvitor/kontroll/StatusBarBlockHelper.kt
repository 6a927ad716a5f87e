package com.alvitor.kontroll

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * Keeps the child from pulling down the notification shade: a touch-eating strip over the status
 * bar while enabled, and closing the shade when it is open anyway.
 */
class StatusBarBlockHelper(private val ctx: Context) {
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var strip: View? = null

    fun setEnabled(enabled: Boolean) {
        if (enabled == (strip != null)) return
        if (!enabled) {
            val v = strip ?: return
            strip = null
            try { wm.removeView(v) } catch (_: Exception) {}
            return
        }
        if (!Settings.canDrawOverlays(ctx)) return
        val resId = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        val height = if (resId > 0) ctx.resources.getDimensionPixelSize(resId) else 72
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSPARENT,
        ).apply { gravity = Gravity.TOP }
        val v = View(ctx)
        try {
            wm.addView(v, params)
            strip = v
        } catch (e: Exception) {
            Log.w("LapseKontroll", "status bar block: ${e.message}")
        }
    }

    /** Through the accessibility service on API 31+, where apps may no longer close system dialogs. */
    fun collapsePanels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MonitoringAccessibilityService.instance
                ?.performGlobalAction(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE)
            return
        }
        try {
            @Suppress("DEPRECATION")
            ctx.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        } catch (_: Exception) {}
    }
}
