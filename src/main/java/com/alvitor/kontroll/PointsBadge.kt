/*
 * Draws the points count as bold text in a fully rounded Surface; NextDoorScreen shows it beside a
 * door's price.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The child's points as a small honey-coloured pill, e.g. "⭐ 35". */
@Composable
fun PointsBadge(points: Int) {
    // RoundedCornerShape(50) is a percentage, so the ends stay semicircular at any width.
    Surface(shape = RoundedCornerShape(50), color = LearningColors.honey, shadowElevation = 2.dp) {
        // The number is shown unformatted, e.g. 1200 appears as "⭐ 1200".
        Text(
            "⭐ $points",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = LearningColors.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
    }
}
