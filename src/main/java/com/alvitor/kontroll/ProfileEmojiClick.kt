/*
 * Tap handler for one emoji: it stores that emoji and clears the image URI, so an emoji pick
 * replaces any chosen image.
 */
package com.alvitor.kontroll

/** Emoji picker tap in [ProfileEditorDialog]. */
internal class ProfileEmojiClick(
    private val emoji: String,
    private val selectedEmoji: androidx.compose.runtime.MutableState<String?>,
    private val imageUri: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedEmoji.value = emoji
        imageUri.value = null
    }
}
