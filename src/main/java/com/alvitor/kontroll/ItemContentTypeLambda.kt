/*
 * Adapts a content-type function that takes an entry into an index-based one by looking the index
 * up in items.
 */
package com.alvitor.kontroll

class ItemContentTypeLambda(
    private val contentType: Function1<DrawingGalleryStore.DrawingEntry, Any?>,
    private val items: List<DrawingGalleryStore.DrawingEntry>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
