/*
 * Maps a grid index to its lesson's key through items[index]; an out-of-range index throws.
 */
package com.alvitor.kontroll

class ColorPickerItemKey(
    private val key: (ColorLesson) -> Any,
    private val items: List<ColorLesson>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
