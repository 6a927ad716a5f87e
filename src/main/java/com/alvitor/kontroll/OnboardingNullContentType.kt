package com.alvitor.kontroll

/** Default `contentType` for emoji picker items: always null. */
object OnboardingNullContentType : (Any?) -> Any? {
    /**
     * This returns null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Any? = null
}
