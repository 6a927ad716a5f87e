package com.alvitor.kontroll

/** Key for a grid item, looked up by index. */
private class IndexedKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside `items` throws. The key receives both index and item.
        return key(index, items[index])
    }
}
