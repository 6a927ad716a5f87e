package com.alvitor.kontroll

/** Bridges `contentType = { item -> ... }` into `(Int) -> Any?` by indexing [items]. */
fun <T> ItemContentTypeLookup(
    contentType: (T) -> Any?,
    items: List<T>
): (Int) -> Any? = { contentType(items[it])
}
