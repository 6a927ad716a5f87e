package com.alvitor.kontroll

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Suppress("ktlint")
object `ComposableSingletons$FindLearningScreenKt` {
  /**
   * All three icons are identical but held separately, so a tint change must be made in each.
   */
  private val lambda_1560646779: @Composable () -> Unit = @Composable {
    // A null content description makes screen readers treat the icon as decorative.
    Icon(Icons.Default.ArrowBack, null, tint = LearningColors.ink)
  }

  public val `lambda$_1560646779`: @Composable () -> Unit
    @JvmName("getLambda\$_1560646779\$app_debug")
    public get() = lambda_1560646779

  private val lambda__498199040: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ArrowBack, null, tint = LearningColors.ink)
  }

  public val `lambda$_498199040`: @Composable () -> Unit
    @JvmName("getLambda\$_498199040\$app_debug")
    public get() = lambda__498199040

  private val lambda_311709624: @Composable () -> Unit = @Composable {
    Icon(Icons.Default.ArrowBack, null, tint = LearningColors.ink)
  }

  public val `lambda$311709624`: @Composable () -> Unit
    @JvmName("getLambda\$311709624\$app_debug")
    public get() = lambda_311709624
}
