package com.alvitor.kontroll

/** Lazy list `contentType =` for emoji picker by index. */
internal class ProfileItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The item is looked up by index first; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
