package com.alvitor.kontroll

/**
 * Maps a list index to the key of the item at that index.
 */
class AppPickerItemsKey(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    /**
     * Index must lie in 0 until items.size, or the lookup throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
