package com.alvitor.kontroll

/**
 * `(index) -> contentType(items[index])`: maps a grid index to the content
 * type of the item at that position.
 */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions; the index must lie
     * within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
