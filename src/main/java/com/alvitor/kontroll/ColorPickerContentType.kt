/*
 * Turns a per-lesson content-type lambda into an index lookup over items; an out-of-range index
 * throws.
 */
package com.alvitor.kontroll

class ColorPickerContentType(
    private val contentType: com.alvitor.kontroll.ColorLesson.() -> Any?,
    private val items: List<ColorLesson>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
