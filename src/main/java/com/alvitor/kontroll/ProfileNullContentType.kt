package com.alvitor.kontroll

/** Default `contentType` for emoji picker items: always null. */
internal object ProfileNullContentType : (Any?) -> Any? {
    /**
     * Null for all items gives every row the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
