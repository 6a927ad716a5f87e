/*
 * Holds three shared button-label lambdas, all white text with no background of their own, so they
 * depend on the hosting button's color to stay readable.
 */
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
   * Smaller than the other two: 12 by 8 dp padding and 16 sp bold, instead of 22 by 12 dp and 18
   * sp extra-bold.
   */
  val backLabel: @Composable () -> Unit = @Composable {
    Text("← Tagasi", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
  }

  /**
   * Same padding and style as [doneLabel]; only the label differs, so restyle both together.
   */
  val againLabel: @Composable () -> Unit = @Composable {
    Text("Uuesti!", modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
  }

  val doneLabel: @Composable () -> Unit = @Composable {
    Text("Valmis", modifier = Modifier.padding(horizontal = 22.dp, vertical = 12.dp),
        color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
  }
}
