package com.alvitor.kontroll

/** Default `contentType` for emoji picker items: always null. */
object OnboardingNullKey : (Any?) -> Any? {
    /**
     * This returns null for every item, so all items share one type.
     */
    override fun invoke(it: Any?): Any? = null
}
