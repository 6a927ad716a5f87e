/*
 * Draws one emoji of the picker as tappable 32sp text and sends taps to an OnboardingEmojiClick
 * that shares both selection states with the caller.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Lazy list `itemContent` for emoji picker list. */
class OnboardingItemContent(
    private val items: List<String>,
    private val selectedEmoji: androidx.compose.runtime.MutableState<String?>,
    private val imageUri: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Item(index: Int) {
        // index must lie within items or this lookup throws.
        val emoji = items[index]
        // Keyed on the emoji, so the handler is rebuilt only when this slot shows a different
        // emoji.
        val onClick = remember(emoji) {
            OnboardingEmojiClick(emoji, selectedEmoji, imageUri)
        }
        Text(
            text = emoji,
            fontSize = 32.sp,
            modifier = Modifier
                .clickable(onClick = onClick)
                .padding(8.dp)
        )
    }
}
