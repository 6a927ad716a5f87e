/*
 * Describes one YouTube playlist and builds its embed URL. The origin parameter is
 * KidsPlaylists.EMBED_ORIGIN, URL-encoded as UTF-8, and a non-blank startVideoId replaces the
 * videoseries path segment.
 */
package com.alvitor.kontroll

import java.net.URLEncoder

data class KidsPlaylist(
    val id: String,
    val titleEt: String,
    val playlistId: String,
    /** Esimene video (valikuline). Tühja väärtuse korral mängitakse esitusloendit algusest. */
    val startVideoId: String = "",
) {
    /** YouTube'i embed-URL, mis mängib esitusloendit automaatselt. */
    fun embedUrl(): String {
        val encodedOrigin = URLEncoder.encode(KidsPlaylists.EMBED_ORIGIN, "UTF-8")
        // A blank or whitespace-only startVideoId falls back to "videoseries".
        val path = if (startVideoId.isBlank()) "videoseries" else startVideoId
        return "https://www.youtube.com/embed/$path?list=$playlistId&listType=playlist" +
            "&autoplay=1&controls=1&fs=0&rel=0&modestbranding=1&playsinline=1" +
            "&cc_load_policy=0&iv_load_policy=3" +
            "&enablejsapi=1&origin=$encodedOrigin"
    }
}
