/*
 * Turns a key function that takes an entry into an index-based one by reading the entry at that
 * index.
 */
package com.alvitor.kontroll

class ItemKeyLambda(
    private val key: Function1<DrawingGalleryStore.DrawingEntry, Any>,
    private val items: List<DrawingGalleryStore.DrawingEntry>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
