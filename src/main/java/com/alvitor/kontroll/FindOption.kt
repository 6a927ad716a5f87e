/*
 * One selectable choice: an id, whether it is correct, and its drawn content.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

data class FindOption(
    val id: String,
    val correct: Boolean,
    val content: @Composable BoxScope.() -> Unit,
)
