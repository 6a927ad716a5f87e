package com.alvitor.kontroll

/** Bridges `key = { item -> ... }` into `(Int) -> Any?` by indexing [items]. */
fun <T> ItemKeyLookup(
    key: (T) -> Any?,
    items: List<T>
): (Int) -> Any? = { key(items[it])
}
