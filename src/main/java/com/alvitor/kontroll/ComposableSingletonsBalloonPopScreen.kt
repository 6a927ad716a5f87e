package com.alvitor.kontroll

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint")
object ComposableSingletonsBalloonPopScreen {
  /**
   * Button contents kept as shared instances; none reads outside state, so they never need
   * rebuilding.
   */
  private val lambda_1739115788: @Composable () -> Unit = @Composable {
    Text("← Tagasi", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  public val `lambda$_1739115788`: @Composable () -> Unit
    /**
     * The JVM getter name is fixed here, so renaming the Kotlin property leaves it unchanged.
     */
    @JvmName("getLambda\$_1739115788\$app_debug")
    public get() = lambda_1739115788

  /**
   * Same padding and style as the lambda below; only the label differs, so restyle both together.
   */
  private val lambda_486467614: @Composable () -> Unit = @Composable {
    Text("Uuesti!", modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
  }

  public val `lambda$_486467614`: @Composable () -> Unit
    @JvmName("getLambda\$_486467614\$app_debug")
    public get() = lambda_486467614

  private val lambda_203308121: @Composable () -> Unit = @Composable {
    Text("Valmis", modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
  }

  public val `lambda$203308121`: @Composable () -> Unit
    @JvmName("getLambda\$203308121\$app_debug")
    public get() = lambda_203308121
}
