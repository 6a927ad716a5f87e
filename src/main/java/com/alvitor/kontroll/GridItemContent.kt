/*
 * Draws one tile of a lazy grid for the drawing at a given index of items. The tile loads that
 * drawing's thumbnail and shows it cropped inside a rounded white card, or a centred placeholder
 * glyph when no bitmap is available. A click writes the entry into the shared viewing state, so
 * anything reading that state reacts to the choice.
 */
package com.alvitor.kontroll

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Grid tile showing a drawing's thumbnail; tapping it marks the drawing as the one being viewed.
class GridItemContent(
    private val items: List<DrawingGalleryStore.DrawingEntry>,
    private val viewing: MutableState<DrawingGalleryStore.DrawingEntry?>
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, so the grid's item count has to match this list.
        val entry = items[index]
        // Keyed on the file path, the thumbnail is loaded once, kept across recompositions, and
        // reloaded only when this slot shows a different file.
        val bitmap: Bitmap? = remember(entry.file.absolutePath) {
            DrawingGalleryStore.loadThumbnail(entry.file)
        }
        val shape = RoundedCornerShape(18.dp)
        // An aspect ratio of 1.0 makes the height equal to the width, so every tile is square.
        val modifier = Modifier.fillMaxWidth().aspectRatio(1.0f)
        // Remembering the click lambda per entry gives Surface the same instance on each
        // recomposition instead of a new one.
        val onClick = remember(entry) {
            { viewing.value = entry }
        }
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = shape,
            color = Color.White,
            shadowElevation = 4.dp
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Joonistus",
                        modifier = Modifier.fillMaxSize().padding(6.dp).clip(RoundedCornerShape(12.dp)),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("\ud83d\uddbc", fontSize = 36.sp)
                    }
                }
            }
        }
    }
}
