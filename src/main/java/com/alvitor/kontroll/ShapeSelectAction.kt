package com.alvitor.kontroll

 /**
  * Click callback that passes only the lesson's id to onSelect.
  */
 class ShapeSelectAction(onSelect: (String) -> Unit, lesson: ShapeLesson) : () -> Unit {
    private val onSelect: (String) -> Unit = onSelect
    private val lesson: ShapeLesson = lesson

    override fun invoke() {
        onSelect(lesson.id)
    }
}
