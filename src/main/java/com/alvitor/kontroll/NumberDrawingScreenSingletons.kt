/*
 * Defines a parameterless composable lambda that draws an arrow-back icon followed by a bold text
 * label in a start-aligned row, both tinted with the shared ink color.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal val numberDrawingBackRow = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The icon's content description repeats the visible label text, and the row declares no
        // click handling of its own.
        Icon(Icons.Default.ArrowBack, contentDescription = "Tagasi", tint = LearningColors.ink)
        Text("Tagasi", color = LearningColors.ink, fontWeight = FontWeight.Bold)
    }
}
