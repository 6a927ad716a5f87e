/*
 * Defines a parameterless composable lambda that draws a start-aligned row with an arrow-back icon
 * and a bold 16sp label. Both are tinted with the ink color, and the row is padded 12dp
 * horizontally and 8dp vertically.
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
import androidx.compose.ui.unit.sp

/**
 * Being a top-level val, this one lambda instance is shared by every place that invokes it.
 */
internal val toomasShopBackRow = @Composable {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(Icons.Default.ArrowBack, contentDescription = "Tagasi", tint = LearningColors.ink)
        // The 4dp start padding separates the label from the icon, because Arrangement.Start adds
        // no spacing between children.
        Text(
            "Tagasi",
            modifier = Modifier.padding(start = 4.dp),
            color = LearningColors.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
