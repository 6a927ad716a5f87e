/*
 * Renders one cell of a lazy color-lesson grid as a card. The lesson at the given index is looked
 * up, and its unlocked and completed flags are read from the progress manager. These flags decide
 * whether the card accepts taps and which container color it gets, and both are passed on to
 * ColorPickerCardContent, which draws the card body.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ColorPickerGridItem(
    private val items: List<ColorLesson>,
    private val progress: LearningProgressManager,
    private val columns: Int,
    private val onSelect: (String) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must be a valid position in items, or the list access throws.
        val lesson = items[index]
        val isUnlocked = progress.isColorUnlocked(lesson.id)
        val isDone = progress.isColorCompleted(lesson.id)
        // More columns get a flatter cell
        val ratio = if (columns >= 3) 1.35f else 1.05f
        // Because matchHeightConstraintsFirst is false, the width fixes the size: a 135dp-wide
        // cell with ratio 1.35 ends up 100dp tall.
        val modifier = Modifier.aspectRatio(ratio, false)
        // Remembering keeps the same onClick instance across recompositions until onSelect or
        // lesson changes.
        val onClick = remember(onSelect, lesson) { { onSelect(lesson.id) } }
        // While the lesson is locked, taps on the card do nothing.
        val cardModifier = modifier.clickable(enabled = isUnlocked, onClick = onClick)
        val shape = RoundedCornerShape(20.dp)
        // Locked lessons are shown with a dimmed container
        val containerColor = if (isUnlocked) {
            Color(0xF2FFFFFF)
        } else {
            Color(0xCCCFD8DC)
        }
        val colors = CardDefaults.cardColors(containerColor = containerColor)
        val elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
        Card(
            modifier = cardModifier,
            shape = shape,
            colors = colors,
            elevation = elevation,
            border = null
        ) {
            ColorPickerCardContent(isUnlocked, isDone, lesson)(this)
        }
    }
}
