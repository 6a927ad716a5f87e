/*
 * A click action bound to one lesson that sends that lesson's id to onSelect each time it is
 * invoked.
 */
package com.alvitor.kontroll

internal class ColorPickerSelectAction(
    private val onSelect: (String) -> Unit,
    private val lesson: ColorLesson,
) : () -> Unit {
    override fun invoke() {
        onSelect(lesson.id)
    }
}
