package com.alvitor.kontroll

/** Lazy list `contentType =` for emoji picker by index. */
class OnboardingItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index is mapped to its item first; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
