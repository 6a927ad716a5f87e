package com.alvitor.kontroll

/**
 * Maps a list index to the content type of the item at that index.
 */
class AppPickerItemsContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Out-of-range indexes throw; the lambda itself may return null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
