package com.alvitor.kontroll

// Lazy list content type of the item at the given index; always null.
class ItemType(
    private val items: List<MediaFile>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index before returning null.
        items[index]
        return null
    }
}
