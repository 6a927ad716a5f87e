package com.alvitor.kontroll

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Scroll viewport to a registered section's top edge.
 */
private suspend fun scrollToSection(
    scroll: ScrollState,
    sectionY: SnapshotStateMap<String, Int>,
    id: String
) {
    // An unregistered id scrolls to the top, and negative offsets are clamped to 0.
    val y = sectionY[id] ?: 0
    scroll.animateScrollTo(y.coerceAtLeast(0))
}
