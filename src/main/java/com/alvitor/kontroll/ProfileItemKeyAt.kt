package com.alvitor.kontroll

/** Lazy list `key =` for emoji picker by index. */
private class ProfileItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items makes items[index] throw.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
