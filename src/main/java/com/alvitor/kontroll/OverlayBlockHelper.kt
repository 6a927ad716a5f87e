/*
 * Keeps at most one TextView overlay in the window manager, with view and shownFullscreen tracking
 * what is attached. show updates the text in place when the mode matches; otherwise it detaches
 * the old view and adds a new one. hide detaches the view. Nothing is added without the overlay
 * permission.
 */
package com.alvitor.kontroll

import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

/** The block overlay the monitoring service shows over a blocked app: a banner, or the whole screen. */
class OverlayBlockHelper(private val ctx: Context) {
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Non-null only while a view is attached: set after addView succeeds and cleared before
     * removeView.
     */
    private var view: TextView? = null
    private var shownFullscreen = false

    fun isShowing(): Boolean = view != null

    fun show(message: String, fullscreen: Boolean) {
        view?.let {
            // Same mode: only the text changes, and the window stays as it is.
            if (shownFullscreen == fullscreen) {
                it.text = message
                return
            }
            // A different mode needs other layout params, so the old view is removed before the
            // new one is built.
            hide()
        }
        // Without the permission, nothing shows, and any old overlay removed just above stays
        // gone.
        if (!Settings.canDrawOverlays(ctx)) return
        val text = TextView(ctx).apply {
            this.text = message
            textSize = if (fullscreen) 30f else 20f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(if (fullscreen) 0xFF1E3A5F.toInt() else 0xE01E3A5F.toInt())
            setPadding(48, 48, 48, 48)
        }
        // The banner is not focusable and not touch-modal, so touches outside it reach the app
        // below. Full screen adds neither flag, so the overlay takes input.
        val touchFlags = if (fullscreen) 0 else
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            if (fullscreen) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or touchFlags,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        // A failed add only logs a warning, and isShowing stays false.
        try {
            wm.addView(text, params)
            view = text
            shownFullscreen = fullscreen
        } catch (e: Exception) {
            Log.w("LapseKontroll", "overlay show: ${e.message}")
        }
    }

    fun hide() {
        val v = view ?: return
        // Cleared first, so even a failing removeView leaves the helper reporting nothing shown.
        view = null
        try { wm.removeView(v) } catch (_: Exception) {}
    }
}
