/*
 * Provides three back-arrow icon lambdas, each tinted with LearningColors.ink and marked
 * decorative by its null description.
 */
package com.alvitor.kontroll

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint")
object ComposableSingletonsFindLearningScreen {
  /**
   * The three are identical but separate objects, so retinting or swapping one leaves the others
   * unchanged.
   */
  val colorsBackIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ArrowBack, null, tint = LearningColors.ink)
  }

  val shapesBackIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ArrowBack, null, tint = LearningColors.ink)
  }

  val gameBackIcon: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ArrowBack, null, tint = LearningColors.ink)
  }
}
