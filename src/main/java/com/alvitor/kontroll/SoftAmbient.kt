package com.alvitor.kontroll

/**
 * The soft background sound of the kid screens, which Toomas's speech hushes. Nothing in the app
 * starts one, so there is no sound to hush or stop and both calls return at once.
 */
object SoftAmbient {
    fun hush() {}

    fun stop() {}
}
