/*
 * Draws one lesson tile for the color picker: a disc in the lesson's color (grey while locked),
 * the lesson's nameEt with its first letter in upper case, and corner marks for the locked and
 * done states. An instance holds one tile's state and is drawn by calling it like a function from
 * inside a card's column.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * State is fixed per instance, so a tile whose lock or done state changes needs a new instance.
 */
internal class ColorPickerCardContent(
    private val unlocked: Boolean,
    private val done: Boolean,
    private val lesson: ColorLesson,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The 12dp padding keeps the corner icons inside the card edge, while the column sits
        // centered in the remaining space.
        Box(Modifier.fillMaxSize().padding(12.dp)) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Tile disc diameter.
                Box(Modifier.size(54.dp).background(if (unlocked) lesson.color else Color.Gray, CircleShape))
                // Space between tile disc and word.
                Spacer(Modifier.height(8.dp))
                // Only the first character is upper-cased, so "abc" becomes "Abc". An empty name
                // is passed through as is, because indexing [0] on it would throw.
                Text(
                    if (lesson.nameEt.isNotEmpty()) lesson.nameEt[0].uppercase() + lesson.nameEt.substring(1) else lesson.nameEt,
                    color = LearningColors.ink, fontWeight = FontWeight.Bold,
                )
            }
            // Drawn top-right only while locked; a null contentDescription leaves the icon
            // unannounced by screen readers.
            if (!unlocked) Icon(
                Icons.Filled.Lock,
                contentDescription = null,
                tint = Color.Gray,
                modifier = Modifier.align(Alignment.TopEnd),
            )
            // This check does not depend on the lock check, so a locked, done tile shows both
            // marks.
            if (done) Icon(
                Icons.Filled.CheckCircle, null, tint = Color(0xFF4CAF50),
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    // Done mark size.
                    .size(22.dp),
            )
        }
    }
}
