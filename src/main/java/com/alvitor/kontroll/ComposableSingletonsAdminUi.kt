/*
 * Keeps one prebuilt row content lambda (child-care icon, 8 dp gap, then extra-bold 16 sp label)
 * that callers reuse as a single instance.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("ktlint")
object ComposableSingletonsAdminUi {
  /**
   * The RowScope receiver means it fits only row-scoped content slots, and the null description
   * leaves the icon decorative, so the text alone names the action.
   */
  val backToChildLabel: @Composable RowScope.() -> Unit = @Composable {
    Icon(Icons.Default.ChildCare, null)
    Spacer(Modifier.width(8.dp))
    Text("Tagasi lapse juurde", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
  }
}
