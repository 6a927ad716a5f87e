/*
 * Calls injectYoutubeChromeLockdown on the WebView, then reposts itself on the handler every
 * second until the view detaches.
 */
package com.alvitor.kontroll

import android.os.Handler
import android.webkit.WebView

class LockedYoutubePlayerLockdownTick(
    private val webView: WebView,
    private val lockdownHandler: Handler,
) : Runnable {
    override fun run() {
        if (!webView.isAttachedToWindow) return
        injectYoutubeChromeLockdown(webView)
        lockdownHandler.postDelayed(this, 1_000L)
    }
}
