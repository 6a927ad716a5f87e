/*
 * A playlist function that returns null for any input.
 */
package com.alvitor.kontroll

object PlaylistItemsNoKey : (KidsPlaylist) -> Any? {
    override fun invoke(playlist: KidsPlaylist): Any? = null
}
