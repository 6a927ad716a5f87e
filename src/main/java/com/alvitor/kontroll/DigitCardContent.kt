/*
 * Builds, rather than draws, the content of a digit card. The returned ColumnScope lambda captures
 * all six values, so the caller decides where and when it is composed. The caller supplies the
 * unlocked, completed and highlight flags, and the lambda maps them to colours, badges and font
 * sizes while keeping no state of its own.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.sp

/**
 * Card body for one digit: the digit and its name centred, a lock badge in the
 * top end corner while locked and a check badge in the bottom end corner once completed.
 */
internal fun DigitCardContent(
    unlocked: Boolean,
    completed: Boolean,
    digit: Int,
    compact: Boolean,
    highlight: Boolean,
    name: String,
): @Composable ColumnScope.() -> Unit = {
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart) {

        // Centred inside the full-size Box while the badges take its corners, so the text and the
        // badges overlap instead of stacking.
        Column(modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = digit.toString(),
                color = when {
                    // Branches are checked in order, so locked beats highlight and highlight beats
                    // completed: a locked, highlighted, completed card still shows the grey digit.
                    !unlocked -> Color(0xFF607D8B)
                    highlight -> Color.White
                    completed -> Color(0xFF2E7D32)
                    else -> Color(0xFF7C4DFF)
                },
                fontSize = if (compact) 32.sp else 40.sp,
                fontWeight = FontWeight.Bold)
            // The name follows the same precedence as the digit, but highlight uses white at 90%
            // opacity.
            Text(text = name,
                color = when {
                    !unlocked -> Color(0xFF78909C)
                    highlight -> Color.White.copy(alpha = 0.9f)
                    completed -> Color(0xFF2E7D32)
                    else -> Color(0xFF5E35B1)
                },
                fontSize = if (compact) 11.sp else 13.sp,
                fontWeight = FontWeight.Medium)
        }

        // The lock and check badges are independent, so a card that is both locked and completed
        // shows both.
        if (!unlocked) {
            Icon(imageVector = Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp).size(18.dp),
                tint = Color(0xFF607D8B))
        }

        if (completed) {
            Icon(imageVector = Icons.Default.CheckCircle,
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).padding(5.dp).size(20.dp),
                tint = Color(0xFF4CAF50))
        }
    }
}
