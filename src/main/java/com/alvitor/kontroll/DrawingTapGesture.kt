/*
 * Reports the press position at once on the down, not on release, then waits for the pointer to
 * lift or cancel before returning.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitDrawingTap(
    onTap: (Offset) -> Unit,
) {
    val down = awaitFirstDown()
    down.consume()
    onTap(down.position)
    waitForUpOrCancellation()
}
