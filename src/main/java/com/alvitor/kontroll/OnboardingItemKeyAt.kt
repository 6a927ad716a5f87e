package com.alvitor.kontroll

/** Lazy list `key =` for emoji picker by index. */
private class OnboardingItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * items[index] throws when index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
