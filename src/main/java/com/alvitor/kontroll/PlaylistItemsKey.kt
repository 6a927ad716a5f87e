/*
 * Maps a lazy-list index to the key of items[i], so the index must be in range.
 */
package com.alvitor.kontroll

class PlaylistItemsKey(private val key: (KidsPlaylist) -> Any, private  val items: List<KidsPlaylist>): (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
