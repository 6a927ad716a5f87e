/*
 * Fills the grid with one card per item. Ownership and equipped status are looked up in progress,
 * and the try-on highlight goes only to the item whose id matches tryOnIdState. Each click hands
 * the tapped item and every shared value to onItemClick.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// One card per shop item; the click handler is remembered per item and state snapshot.
internal fun LazyGridScope.secondShopItemCards(
    items: List<ShopItem>,
    progress: LearningProgressManager,
    points: Int,
    speech: ToomasSpeechHelper,
    tryOnIdState: MutableState<String?>,
    refreshState: MutableIntState,
    onItemClick: (LearningProgressManager, Int, ToomasSpeechHelper, MutableState<String?>, MutableIntState, ShopItem) -> Unit
) {
    // The handler is rebuilt only when progress, points, speech or the item changes. The state
    // holders are captured as objects, so their values are read live when the card is clicked.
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
