package com.alvitor.kontroll

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Toomas beside his message: in a speech bubble, or as plain text when [showSpeechBubble] is
 * false. [compact] draws a smaller dog and text.
 */
@Composable
fun ToomasMascot(
    message: String,
    showSpeechBubble: Boolean = true,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        AnimatedToomasDog(isSpeaking = false, size = if (compact) 64.dp else 88.dp)
        Spacer(Modifier.width(8.dp))
        Surface(
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = if (showSpeechBubble) LearningColors.bubble else Color.Transparent,
            shadowElevation = if (showSpeechBubble) 2.dp else 0.dp,
        ) {
            Text(
                message,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 10.dp),
                color = LearningColors.ink,
                fontSize = if (compact) 15.sp else 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
