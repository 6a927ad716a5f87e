/*
 * Each fullscreen request is logged as a block. onCustomViewHidden then tells the WebView at once
 * that the custom view is gone, so the page keeps its normal layout.
 */
package com.alvitor.kontroll

import android.view.View
import android.webkit.WebChromeClient

/**
 * Chrome client of the locked Toomas TV player: the page gets no fullscreen view of its own (the
 * screen has its own fullscreen button); new windows stay refused as in [WebChromeClient].
 */
class LockedYoutubeChromeClient : WebChromeClient() {
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        AppLog.event("toomas_tv_block", "custom_view")
        callback?.onCustomViewHidden()
    }
}
