/*
 * Watches each gesture in the initial pass, before child handlers, and asks MonitoringService to
 * collapse the status bar once any pointer is more than 8 units below the gesture's first y.
 */
package com.alvitor.kontroll

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Collapses the status bar while a pointer is dragged more than 8px below the first touch. */
private suspend fun AwaitPointerEventScope.awaitDragDownCollapse() {
    while (true) {
        val down = awaitPointerEvent(PointerEventPass.Initial)
        val startY = down.changes.firstOrNull()?.position?.y ?: 0f
        var draggedDown = false
        var event = down
        while (event.changes.any { it.pressed }) {
            event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { change ->
                if (change.position.y - startY > 8f) {
                    draggedDown = true
                    change.consume()
                }
            }
            // draggedDown never resets within a gesture, so the collapse call repeats on each
            // later event until every pointer lifts.
            if (draggedDown) {
                MonitoringService.collapseStatusBarNow()
            }
        }
    }
}
