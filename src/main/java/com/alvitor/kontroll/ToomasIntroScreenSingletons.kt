/*
 * Holds a composable lambda that renders a given string as a centered, bold, 22sp title in the ink
 * color.
 */
package com.alvitor.kontroll

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Callers must supply an AnimatedContentScope receiver, such as inside an AnimatedContent content
 * block, though the body uses none of the scope's members.
 */
internal val toomasIntroTitle = @Composable fun AnimatedContentScope.(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
        color = LearningColors.ink,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 28.sp,
    )
}
