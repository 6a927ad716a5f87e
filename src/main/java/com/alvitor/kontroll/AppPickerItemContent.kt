/*
 * Draws one row of an app picker list for a given index, made of a checkbox, the app's icon, its
 * name and a status label. A tap on the row or on the checkbox passes that row's AppInfo to
 * onToggle, but essential apps get neither handler. The row never changes its own state; it reads
 * isAllowed each time it is drawn, so any change must come through items after onToggle runs.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap

class AppPickerItemContent(
    private val items: List<AppInfo>,
    private val onToggle: (AppInfo) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val app = items[index]
        val essential = app.isEssential
        // Because clickable comes before padding, the tap area includes the vertical padding.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (!essential) Modifier.clickable { onToggle(app) } else Modifier)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = app.isAllowed,
                // Essential apps stay allowed and cannot be toggled
                onCheckedChange = { if (!essential) onToggle(app) },
                enabled = !essential
            )
            // The fixed 36dp box keeps names lined up even when a row shows no icon.
            Box(modifier = Modifier.size(36.dp)) {
                val d = app.icon
                if (d != null) {
                    // Converted once per package; a failed conversion shows no icon
                    val icon = remember(app.packageName) {
                        // Catching here keeps one bad drawable from breaking the rest of the list.
                        try { d.toBitmap().asImageBitmap() } catch (e: Exception) { null }
                    }
                    if (icon != null) {
                        Image(
                            bitmap = icon,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            // Weight 1f gives the text column all the width left after the fixed-size children.
            Column(modifier = Modifier.weight(1f)) {
                Text(app.name, fontSize = 14.sp)
                // The essential case is checked first, so it wins over isAllowed; a non-essential
                // app that is not allowed shows no label.
                when {
                    essential -> Text("Alati lubatud", color = Color(0xFF4CAF50), fontSize = 11.sp)
                    app.isAllowed -> Text("Lubatud", color = Color(0xFF2E7D32), fontSize = 11.sp)
                }
            }
        }
    }
}
