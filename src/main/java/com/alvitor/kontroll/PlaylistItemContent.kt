/*
 * Returns a lazy item lambda that shows items[i] as a PlaylistCard, whose callback calls onOpen
 * with that playlist.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun playlistItemContent(items: List<KidsPlaylist>, onOpen: (KidsPlaylist) -> Unit): @Composable LazyItemScope.(Int) -> Unit =
    { i ->
        val s = items[i]
        PlaylistCard(s) { onOpen(s) }
    }
