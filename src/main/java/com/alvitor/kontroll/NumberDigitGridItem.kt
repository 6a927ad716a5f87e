/*
 * Renders one lazy-grid cell per digit as a card whose colour and clickability follow the
 * learner's progress. The class holds the digit list, the progress source, the compact flag and
 * the selection callback. Invoking it inside a LazyGridItemScope looks up the digit and asks the
 * progress manager whether it is unlocked and completed. It then passes those flags, the digit's
 * Estonian name and the hint flag to DigitCardContent.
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

internal class NumberDigitGridItem(
    private val items: List<Int>,
    private val progress: LearningProgressManager,
    private val compact: Boolean,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val digit = items[index]
        val unlocked = progress.isNumberUnlocked(digit)
        val completed = progress.isNumberCompleted(digit)
        // Only digit 1 can get the hint look, and only until it is completed.
        val nextHint = digit == 1 && !completed
        val name = NumberDrawingTemplates.estonianName(digit)
        // aspectRatio is width over height, so compact cards are 1.15 times wider than tall.
        val ratio = if (compact) 1.15f else 1f
        // Keyed on onSelect and digit, so the same click lambda is reused across recompositions
        // until either changes.
        val onClick = remember(onSelect, digit) { { onSelect(digit) } }

        Card(
            modifier = Modifier
                .aspectRatio(ratio)
                .clickable(enabled = unlocked, onClick = onClick),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor =
                    when {
                        // Branches are tested top-down: a locked digit shows the locked colour
                        // even if completed, and a completed digit 1 drops its hint colour.
                        !unlocked -> Color(0xCCCFD8DC)
                        completed -> Color(0xFFC8E6C9)
                        nextHint -> Color(0xFF7C4DFF)
                        else -> Color(0xF2FFFFFF)
                    },
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            content = DigitCardContent(unlocked, completed, digit, compact, nextHint, name),
        )
    }
}
