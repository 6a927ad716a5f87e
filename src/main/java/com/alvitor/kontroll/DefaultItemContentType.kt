package com.alvitor.kontroll

/**
 * Default `contentType` for grid items: every item gets a null content type.
 */
internal object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returning null for every item gives all items one shared content type, so any item's
     * composition can be reused for any other.
     */
    override fun invoke(item: Any?): Any? = null
}
