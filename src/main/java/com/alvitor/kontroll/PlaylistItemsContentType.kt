/*
 * Maps a lazy-list index to the content type of the playlist at that index.
 */
package com.alvitor.kontroll

class PlaylistItemsContentType(private val contentType: (KidsPlaylist) -> Any?, private  val items: List<KidsPlaylist>): (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
