/*
 * Follows one press to its release, reporting the start point, each later position and the end,
 * and consumes every change it handles.
 */
package com.alvitor.kontroll

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.awaitDrawingDrag(
    onDragStart: (Offset) -> Unit,
    onDrag: (Offset) -> Unit,
    onDragEnd: () -> Unit,
) {
    val down = awaitFirstDown()
    down.consume()
    onDragStart(down.position)
    while (true) {
        val event = awaitPointerEvent()
        // An event with no changes ends the stroke, and onDragEnd still runs.
        val change = event.changes.firstOrNull() ?: break
        if (!change.pressed) {
            change.consume()
            break
        }
        onDrag(change.position)
        change.consume()
    }
    onDragEnd()
}
