/*
 * Renders one grid cell for a shape lesson: the lesson is looked up by index in the held list, and
 * the progress manager is asked for its unlocked and completed state. The grid calls invoke with
 * an index that must lie within items. Both flags are read during composition, so the cell shows
 * what the progress manager returns at that moment. Selection leaves through onSelect, which gets
 * the lesson itself rather than its index.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The `itemContent` for the shape-picker grid: one card per lesson, clickable
 * only when the lesson is unlocked, with a lock badge for locked lessons and
 * a check badge for completed ones.
 */
internal class ShapeItemContent(
    private val items: List<ShapeLesson>,
    private val progress: LearningProgressManager,
    private val onSelect: (ShapeLesson) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // A direct list lookup, so an index past the end throws IndexOutOfBoundsException.
        val lesson = items[index]
        val unlocked = progress.isShapeUnlocked(lesson.id)
        val done = progress.isShapeCompleted(lesson.id)
        // aspectRatio is width over height, so a cell the grid makes 115dp wide becomes 100dp
        // tall.
        val cellModifier = Modifier.aspectRatio(1.15f)
        // Keeps one click lambda across recompositions while onSelect and lesson stay equal; a new
        // lesson or callback creates a fresh one.
        val onClick = remember(onSelect, lesson) { { onSelect(lesson) } }
        // Locked lessons still render but ignore clicks through enabled = false, and the container
        // color switches on the same flag.
        Card(
            modifier = cellModifier.clickable(enabled = unlocked, onClick = onClick),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(
                containerColor = Color(if (unlocked) 0xF2FFFFFF else 0xCCCFD8DC),
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        ) {
            // The Box lets the badges sit in corners over the centered column, all inside the 12dp
            // padding.
            Box(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    ShapeGlyph(
                        lesson.id,
                        Color(0xFF7C4DFF),
                        Modifier.size(56.dp),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Only the first character is upper-cased; an empty name stays empty.
                    Text(
                        text = lesson.nameEt.replaceFirstChar { it.uppercase() },
                        color = LearningColors.ink,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The two badges are independent, so a lesson both locked and completed shows
                // both.
                if (!unlocked) {
                    Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        tint = Color.Gray,
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
                if (done) {
                    Icon(
                        imageVector = Icons.Default.CheckCircle,
                        contentDescription = null,
                        tint = Color(0xFF4CAF50),
                        modifier = Modifier.align(Alignment.BottomEnd).size(22.dp),
                    )
                }
            }
        }
    }
}
