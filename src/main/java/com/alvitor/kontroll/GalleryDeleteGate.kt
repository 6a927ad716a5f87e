package com.alvitor.kontroll

/**
 * Tidsbegränsat fönster under vilket vissa systempaket tillåts radera.
 */
object GalleryDeleteGate {
    /**
     * Volatile so a window opened or cleared on one thread is seen by readers on other threads.
     */
    @Volatile
    private var allowUntilMs = 0L

    /** Öppna raderingsfönster (default 90 s). */
    fun begin(durationMs: Long = 90_000L) {
        allowUntilMs = System.currentTimeMillis() + durationMs
    }

    fun clear() {
        allowUntilMs = 0L
    }

    val isActive: Boolean
        get() = System.currentTimeMillis() < allowUntilMs

    /**
     * Tillåter endast systempaket kopplade till radering, och bara medan fönstret är aktivt.
     */
    fun allowsPackage(packageName: String?): Boolean {
        if (!isActive) return false
        val pkg = packageName?.lowercase() ?: return false
        if (pkg.isBlank()) return false
        // Substring matches, so any lowercased package name containing these fragments passes;
        // only "android" must match exactly.
        return pkg.contains("documentsui") ||
            pkg.contains("mediaprovider") ||
            pkg.contains("providers.media") ||
            pkg.contains("media.module") ||
            pkg.contains("gallery3d") ||
            pkg.contains("permissioncontroller") ||
            pkg.contains("intentresolver") ||
            pkg == "android" ||
            (pkg.contains("photos") && pkg.contains("google"))
    }
}
