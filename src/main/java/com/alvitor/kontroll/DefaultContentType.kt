/*
 * Supplies a content type that is null for every item.
 */
package com.alvitor.kontroll

object DefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
