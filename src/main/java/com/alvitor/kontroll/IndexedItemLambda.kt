package com.alvitor.kontroll

/** Content type of a grid item; always null, the item is only accessed. */
private class IndexedItemLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index, and its value is discarded.
        items[index]
        return null
    }
}
