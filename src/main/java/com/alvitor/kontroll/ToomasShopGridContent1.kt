/*
 * Adds a grid cell for each shop item. The owned and equipped flags come from progress, and the
 * item counts as tried on only when its id equals tryOnIdState's value. A click passes all the
 * shared state, plus the item, to onItemClick.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One card per shop item; the click handler is remembered per item and state snapshot.
internal fun LazyGridScope.firstShopItemCards(
    items: List<ShopItem>,
    progress: LearningProgressManager,
    points: Int,
    speech: ToomasSpeechHelper,
    tryOnIdState: MutableState<String?>,
    refreshState: MutableIntState,
    onItemClick: (LearningProgressManager, Int, ToomasSpeechHelper, MutableState<String?>, MutableIntState, ShopItem) -> Unit
) {
    // The remember keys leave out the two state holders. They are passed as objects, so
    // onItemClick reads their current values at click time.
    items(items) { item ->
        ShopItemCard(
            item,
            progress.ownsCosmetic(item.id),
            progress.isCosmeticEquipped(item.id),
            tryOnIdState.value == item.id,
            points,
            remember(progress, points, speech, item) {
                { onItemClick(progress, points, speech, tryOnIdState, refreshState, item) }
            }
        )
    }
}
