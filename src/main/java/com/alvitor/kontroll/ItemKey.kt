package com.alvitor.kontroll

// Lazy list key of the item at the given index.
class ItemKey(
    private val key: (Int, MediaFile) -> Any,
    private val items: List<MediaFile>,
) : Function1<Int, Any> {

    /**
     * Throws IndexOutOfBoundsException when index lies outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
