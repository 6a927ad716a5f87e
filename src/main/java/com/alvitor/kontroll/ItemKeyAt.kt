package com.alvitor.kontroll

/**
 * `(index) -> key(items[index])`: maps a grid index to the key of the item
 * at that position.
 */
internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * The index must lie within items or the lookup throws; keys must be unique across items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
