/*
 * Confines a WebView to a locally loaded player page and to YouTube embed traffic for one
 * playlist. Both shouldOverrideUrlLoading overloads and onPageFinished pass URLs through
 * isAllowedNavigation. That check is stricter for main-frame loads and hands host and path
 * allowlisting to isAllowedEmbedOrMedia. Blocked navigations are logged through AppLog and
 * cancelled, and a disallowed page that still finishes loading is replaced by the player HTML.
 * Main-frame load errors reach the caller through onMainFrameError, posted onto the view's message
 * queue.
 */
package com.alvitor.kontroll

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps WebView on the local player shell and on YouTube **iframe embed** navigations only
 * (`/embed/`, IFrame API, player assets). Blocks full watch/browse/channel URLs in the top WebView.
 */
class LockedYoutubeWebViewClient(
        private val playerHtml: String,
        private val playlistId: String,
        private val onMainFrameError: () -> Unit,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
    ): Boolean {
        // A request with no URL is cancelled rather than allowed.
        val url = request?.url?.toString() ?: return true
        val isMainFrame = request.isForMainFrame
        // Returning true cancels the navigation, and false lets the WebView load it. Log entries
        // are cut to 120 characters.
        if (!isAllowedNavigation(url, isMainFrame)) {
            AppLog.event("toomas_tv_block", url.take(120))
            return true
        }
        return false
    }

    /**
     * This legacy overload has no frame information, so every URL is judged by the stricter
     * main-frame rules.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url.isNullOrBlank()) return true
        if (!isAllowedNavigation(url, isMainFrame = true)) {
            AppLog.event("toomas_tv_block", url.take(120))
            return true
        }
        return false
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // Only main-frame failures trigger the callback, so failed subresources are ignored. The
        // post runs the callback after this client method returns.
        if (request?.isForMainFrame == true && view != null) {
            view.post { onMainFrameError() }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?,
    ) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Without frame information, any reported error triggers the callback.
        if (view != null) {
            view.post { onMainFrameError() }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Blank pages are skipped, so a load of about:blank never triggers recovery.
        if (view == null || url.isNullOrBlank() || url == "about:blank") return
        // This is a second check after loading: a main-frame page that is not allowed is replaced
        // by the player shell instead of staying on screen.
        if (!isAllowedNavigation(url, isMainFrame = true)) {
            AppLog.event("toomas_tv_block", "recover:" + url.take(100))
            // The base URL host is the one accepted by the exact host check below, so the reloaded
            // shell passes this check when it finishes.
            view.loadDataWithBaseURL("https://com.alvitor.kontroll/", playerHtml, "text/html", "utf-8", null)
            return
        }
        injectYoutubeChromeLockdown(view)
    }

    private fun isAllowedNavigation(url: String, isMainFrame: Boolean): Boolean {
        // The URL is lowercased once, so all later checks ignore case. This also lowercases the
        // list value compared against playlistId.
        val u = url.lowercase().trim()
        if (u.isEmpty() || u == "about:blank") return true
        // App-launch schemes and plain http are refused first. Any other non-https scheme, such as
        // data:, file: or javascript:, is refused on the next line.
        if (u.startsWith("intent:") || u.startsWith("market:") || u.startsWith("vnd.youtube") ||
            u.startsWith("youtube:") || u.startsWith("http://"))
            return false
        if (!u.startsWith("https://")) return false
        // Backslashes are refused outright rather than left to how Uri.parse treats them.
        if (u.contains('\\')) return false

        if (isMainFrame) {
            val uri = Uri.parse(u)
            val host = uri.host?.lowercase() ?: return false
            // This is an exact host match, so subdomains of the shell host are not accepted.
            if (host == "com.alvitor.kontroll") return true
            // Only allow embed URLs for this playlist (reject playlist?list=* hijacks)
            return isYoutubeEmbed(host, uri.path ?: "") && isAllowedEmbedOrMedia(u)
        }

        return isAllowedEmbedOrMedia(u)
    }

    private fun isAllowedEmbedOrMedia(u: String): Boolean {
        // The browse blocklist runs first, so an embed URL containing a fragment such as "/watch"
        // anywhere, even in its query, is refused.
        if (isBlockedYoutubeBrowse(u)) return false
        if (u.contains('\\')) return false
        val uri = Uri.parse(u)
        val host = uri.host?.lowercase() ?: return false
        val path = uri.path ?: ""
        if (isYoutubeEmbed(host, path)) {
            // This takes the first list= value in the whole URL. For example,
            // "…/embed/videoseries?list=pl1&autoplay=1" yields "pl1". An embed with no list
            // parameter is allowed.
            val listParam = Regex("[?&]list=([^&]+)").find(u)?.groupValues?.get(1)
            if (listParam != null && !listParam.equals(playlistId, ignoreCase = true)) return false
            return true
        }
        // Player script, API, tracking and playback paths on youtube.com or its subdomains are
        // allowed.
        if (hostMatches(host, "youtube.com") &&
                (path.startsWith("/iframe_api") ||
                path.startsWith("/s/player/") ||
                path.startsWith("/api/") ||
                path.startsWith("/youtubei/") ||
                path.startsWith("/get_video_info") ||
                path.startsWith("/ptracking") ||
                path.startsWith("/generate_204") ||
                path.startsWith("/videoplayback"))) return true
        // These media, CDN and ad hosts are allowed on any path, except google.com, which is
        // allowed only under /js.
        if (hostMatches(host, "googlevideo.com") ||
                hostMatches(host, "ytimg.com") ||
                hostMatches(host, "ggpht.com") ||
                hostMatches(host, "googleusercontent.com") ||
                hostMatches(host, "googleapis.com") ||
                hostMatches(host, "gstatic.com") ||
                (hostMatches(host, "google.com") && path.startsWith("/js")) ||
                hostMatches(host, "doubleclick.net")) return true
        return false
    }

    private fun hostMatches(host: String, domain: String): Boolean =
            host == domain || host.endsWith(".$domain")

    private fun isYoutubeEmbed(host: String, path: String): Boolean =
            (hostMatches(host, "youtube.com") || hostMatches(host, "youtube-nocookie.com")) &&
                    path.startsWith("/embed/")

    companion object {
        // These are plain substring tests on the whole URL, so they also match query strings. They
        // expect lowercased input. Bare home-page forms are caught with and without a trailing
        // slash or query, as are @handle pages.
        fun isBlockedYoutubeBrowse(u: String): Boolean =
                u.contains("/watch") ||
                        u.contains("/channel/") ||
                        u.contains("/feed") ||
                        u.contains("/results") ||
                        u.contains("/shorts/") ||
                        u.contains("/user/") ||
                        u.contains("/c/") ||
                        u.contains("/playlist?") ||
                        u.contains("m.youtube.com") ||
                        u.contains("music.youtube.com") ||
                        u.contains("studio.youtube.com") ||
                        u.contains("accounts.google.com") ||
                        u.contains("accounts.youtube.com") ||
                        u.contains("youtu.be/") ||
                        u == "https://www.youtube.com/" ||
                        u == "https://youtube.com/" ||
                        u == "https://www.youtube.com" ||
                        u == "https://youtube.com" ||
                        u.startsWith("https://www.youtube.com/?") ||
                        u.startsWith("https://youtube.com/?") ||
                        Regex("youtube\\.com/@").containsMatchIn(u)
    }
}
