/*
 * Turns a lesson selection into a no-argument callback that reports lesson.id.
 */
package com.alvitor.kontroll

class ShapeSelectAction(
    private val onSelect: (String) -> Unit,
    private val lesson: ShapeLesson
) : () -> Unit {
    override fun invoke() {
        onSelect(lesson.id)
    }
}
