/*
 * Draws a medal from plain shapes on a Canvas: two ribbon strips, an outer rim, the face and a
 * highlight. Each shape is gold when earned is true and grey when not. Drawing order sets the
 * layering, and every size scales with the canvas.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * earned only swaps colours. Shape and layout stay the same, so an unearned medal is a grey copy
 * of the earned one.
 */
@Composable
fun GoldMedal(earned: Boolean, modifier: Modifier = Modifier.size(28.dp)) {
    Canvas(modifier = modifier) {
        val cx = size.width / 2f
        // The centre sits at 42% of the height, above the middle, which leaves the lower part for
        // the ribbons.
        val cy = size.height * 0.42f
        // Sized from the smaller side so the medal fits a non-square canvas.
        val r = size.minDimension * 0.32f
        // Ribbons are drawn first so the medal disc covers their tops. On 28 dp: centre y ≈ 11.8,
        // rim radius ≈ 10.3, so the disc reaches ≈ 22 while ribbons start at ≈ 15.4.
        drawRect(
            color = if (earned) Color(0xFFFFE082) else Color(0xFFCFD8DC),
            topLeft = Offset(size.width * 0.35f, size.height * 0.55f),
            size = androidx.compose.ui.geometry.Size(size.width * 0.12f, size.height * 0.38f)
        )
        // Each strip is 12% wide: the left spans 35–47% and the right 53–65%, leaving a 6% gap
        // around the centre line at 50%.
        drawRect(
            color = if (earned) Color(0xFFFFD54F) else Color(0xFFB0BEC5),
            topLeft = Offset(size.width * 0.53f, size.height * 0.55f),
            size = androidx.compose.ui.geometry.Size(size.width * 0.12f, size.height * 0.38f)
        )
        // The rim is drawn at 1.15 r before the inner disc so only a ring of it stays visible.
        drawCircle(
            color = if (earned) Color(0xFFFF8F00) else Color(0xFF9E9E9E),
            radius = r * 1.15f,
            center = Offset(cx, cy)
        )
        // The face at radius r leaves a rim band 0.15 r wide. On 28 dp, r ≈ 8.96, so the band is
        // about 1.3 dp.
        drawCircle(
            color = if (earned) Color(0xFFFFC107) else Color(0xFFBDBDBD),
            radius = r,
            center = Offset(cx, cy)
        )
        // A translucent spot up and left of centre gives a highlight on either colour set.
        drawCircle(
            color = Color.White.copy(alpha = 0.35f),
            radius = r * 0.35f,
            center = Offset(cx - r * 0.25f, cy - r * 0.25f)
        )
    }
}
