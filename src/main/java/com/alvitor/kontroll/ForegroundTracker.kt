/*
 * Remembers the last reported foreground package and activity class and returns them only while
 * the latest accepted update is younger than the given age.
 */
package com.alvitor.kontroll

object ForegroundTracker {

    @Volatile
    private var packageName: String? = null

    @Volatile
    private var className: String? = null

    @Volatile
    private var updatedAtMs: Long = 0L

    /** @param cls aktivitetsklassnamn, sparas bara om det inte är tomt **/
    fun update(pkg: String?, cls: String? = null) {
        if (pkg.isNullOrBlank()) return
        packageName = pkg
        // A blank class keeps the earlier one, which may belong to another package.
        if (!cls.isNullOrBlank()) className = cls
        updatedAtMs = System.currentTimeMillis()
    }

    fun current(maxAgeMs: Long = 3_500): String? {
        val p = packageName ?: return null
        // An update 4000 ms old exceeds the 3500 ms default, giving null.
        return if (System.currentTimeMillis() - updatedAtMs > maxAgeMs) {
            null
        } else {
            p
        }
    }

    /** aktuell aktivitetsklass, null om okänd eller för gammal **/
    fun currentClass(maxAgeMs: Long = 3_500): String? {
        return if (System.currentTimeMillis() - updatedAtMs > maxAgeMs) null else className
    }

    fun updatedAtMs(): Long = updatedAtMs
}
