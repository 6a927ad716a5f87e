/*
 * Tracks foreground state from activity lifecycle callbacks, plus an optional session for one
 * allowed package. Resume and start counters, clamped at zero, decide whether we are in front, and
 * leftForegroundAtMs records the first moment a counter hit zero after the last resume.
 * beginAllowedLaunch opens a session with a grace window. shouldYieldForAllowedApp and
 * shouldSkipLeavePull then weigh the foreground package against the session's timestamps, and
 * endAllowedSession resets them.
 */
package com.alvitor.kontroll

import android.util.Log

object AppPresence {
    /**
     * Goes up on each resume and down on each pause; above zero counts as foreground.
     */
    @Volatile private var resumedCount: Int = 0
    @Volatile private var startedCount: Int = 0
    /**
     * Zero while in front; otherwise the time the first counter reached zero, kept until the next
     * resume.
     */
    @Volatile private var leftForegroundAtMs: Long = 0L
    @Volatile private var lastResumedAtMs: Long = 0L
    @Volatile private var allowedLaunchPackage: String? = null
    /**
     * Wall-clock end of the grace window; zero once the session has ended.
     */
    @Volatile private var allowedLaunchGraceUntilMs: Long = 0L
    @Volatile private var allowedLaunchAtMs: Long = 0L
    /**
     * Last time shouldYieldForAllowedApp saw the session package in front; zero means not yet seen
     * in this session.
     */
    @Volatile private var lastSeenAllowedMs: Long = 0L

    fun onActivityResumed(packageName: String? = null) {
        resumedCount++
        leftForegroundAtMs = 0L
        lastResumedAtMs = System.currentTimeMillis()
        // Kun vedlikehold FG-tracker når vi ikke er i et aktivt tillatt-program-grace.
        if (!packageName.isNullOrBlank() && !hasAllowedLaunchGrace()) {
            ForegroundTracker.update(packageName)
        }
    }

    fun onActivityStarted() {
        startedCount++
    }

    fun onActivityStopped() {
        startedCount = (startedCount - 1).coerceAtLeast(0)
        // Only the first zero crossing stamps the time, so a stop that follows a pause does not
        // move it later.
        if (startedCount == 0 && leftForegroundAtMs == 0L) {
            leftForegroundAtMs = System.currentTimeMillis()
        }
    }

    fun onActivityPaused() {
        resumedCount = (resumedCount - 1).coerceAtLeast(0)
        if (resumedCount == 0 && leftForegroundAtMs == 0L) {
            leftForegroundAtMs = System.currentTimeMillis()
        }
    }

    /**
     * Drops both counters regardless of callbacks, but keeps any leave time already stamped.
     */
    fun forceBackground() {
        resumedCount = 0
        startedCount = 0
        if (leftForegroundAtMs == 0L) {
            leftForegroundAtMs = System.currentTimeMillis()
        }
    }

    fun isInForeground(): Boolean = resumedCount > 0

    /** Vår hovedflate er synlig og stabil — ikke rask Pen/transisjon. */
    fun isStablyInForeground(minMs: Long = 900L): Boolean {
        if (resumedCount <= 0) return false
        // Example: resumed 500 ms ago with minMs 900 gives false, and at 900 ms it becomes true.
        return System.currentTimeMillis() - lastResumedAtMs >= minMs
    }

    /** Kortvarige overlays vi ikke skal rive ned ro for. */
    fun isTransientOverlay(pkg: String?): Boolean {
        // A missing package counts as an overlay, so unknown foreground data is not treated as an
        // app switch.
        if (pkg.isNullOrBlank()) return true
        val p = pkg.lowercase()
        // These are substring tests on the lowercased name, so any package containing these
        // fragments matches.
        return p.contains("systemui") ||
            p.contains("inputmethod") ||
            p.contains("latin") ||
            p.contains("gboard") ||
            p.contains(".ime") ||
            p.endsWith(".ime") ||
            p.contains("penservice") ||
            p.contains("lenovo.pen") ||
            p.contains("stylus") ||
            p.contains("spen") ||
            p.contains("permissioncontroller") ||
            (p.contains("speech") && p.contains("ime")) ||
            p == "com.lenovo.penservice"
    }

    /**
     * Pakker (overlays, webview, Chrome, Play-tjenester) som kan ligge oppå en aktiv tillatt
     * app uten at det regnes som et appbytte.
     */
    fun isSessionCompanion(pkg: String?): Boolean {
        if (pkg.isNullOrBlank()) return true
        val p = pkg.lowercase()
        // Recents and the shade are rejected here before the overlay test, even though
        // isTransientOverlay accepts them.
        if (p.contains("systemui")) return false
        if (isTransientOverlay(pkg)) return true
        return p.contains("webview") ||
            p == "com.android.chrome" ||
            p.contains("android.chrome") ||
            p.contains("google.android.gms") ||
            p.contains("android.gsf") ||
            p.contains("vending") ||
            p.contains("play.games")
    }

    fun isActivityStarted(): Boolean = startedCount > 0

    fun millisSinceLeftForeground(): Long {
        // Returns zero while resumed or when no leave time exists; otherwise the elapsed time,
        // clamped so a clock step back cannot go negative.
        if (resumedCount > 0) return 0L
        val left = leftForegroundAtMs
        if (left == 0L) return 0L
        return (System.currentTimeMillis() - left).coerceAtLeast(0L)
    }

    fun beginAllowedLaunch(packageName: String, graceMs: Long = 40_000L) {
        allowedLaunchPackage = packageName
        // Example: starting at time T with the default gives grace until T + 40 s, and clearing
        // lastSeenAllowedMs marks the app as not yet seen.
        allowedLaunchGraceUntilMs = System.currentTimeMillis() + graceMs
        allowedLaunchAtMs = System.currentTimeMillis()
        lastSeenAllowedMs = 0L
        Log.i(AppLog.TAG, "EVENT allowed_launch | pkg=$packageName graceMs=$graceMs")
    }

    fun hasAllowedLaunchGrace(): Boolean = System.currentTimeMillis() < allowedLaunchGraceUntilMs

    fun sessionPackage(): String? = allowedLaunchPackage

    fun allowedLaunchPackage(): String? = allowedLaunchPackage

    fun hadSeenAllowedApp(): Boolean = lastSeenAllowedMs > 0L

    fun endAllowedSession(reason: String = "") {
        // Returns early when no session exists, so repeated clears log nothing.
        if (allowedLaunchPackage == null && allowedLaunchGraceUntilMs == 0L) return
        Log.i(AppLog.TAG, "EVENT allowed_session_end | pkg=$allowedLaunchPackage reason=${reason.ifBlank { "clear" }}")
        allowedLaunchPackage = null
        allowedLaunchGraceUntilMs = 0L
        allowedLaunchAtMs = 0L
        lastSeenAllowedMs = 0L
    }

    /**
     * Returns true for the first of these that matches, in order: session package in front or
     * visible; within 4 s of launch during grace; grace active but the app not yet seen; a
     * companion on top after the app was seen. Returns false for an escape to another
     * non-companion app, for systemui, and for any other real app. An overlay, blank or our own
     * package keeps the session alive only briefly.
     */
    fun shouldYieldForAllowedApp(
        foregroundApp: String?,
        ourPackage: String,
        awayMs: Long,
        isEscape: Boolean,
        sessionTopVisible: Boolean = false,
    ): Boolean {
        val session = allowedLaunchPackage ?: return false
        val fg = foregroundApp.orEmpty()
        val now = System.currentTimeMillis()

        if (fg == session || sessionTopVisible) {
            lastSeenAllowedMs = now
            return true
        }

        // Long.MAX_VALUE when there is no launch time, so the 4000 ms test below fails.
        val launchedAgo = if (allowedLaunchAtMs > 0L) now - allowedLaunchAtMs else Long.MAX_VALUE
        if (hasAllowedLaunchGrace() && launchedAgo < 4000L) return true

        val stillLaunching = hasAllowedLaunchGrace() && lastSeenAllowedMs == 0L
        if (stillLaunching) return true

        val recentsOrShade = fg.contains("systemui", ignoreCase = true)
        val overlayOrStaleUs = isTransientOverlay(fg) || fg.isBlank() || fg == ourPackage
        val companionOnTopWhileSessionActive = isSessionCompanion(fg)

        if (companionOnTopWhileSessionActive && (sessionTopVisible || lastSeenAllowedMs > 0L || stillLaunching)) {
            return true
        }

        if (isEscape && fg.isNotBlank() && fg != ourPackage && !isSessionCompanion(fg)) {
            return false
        }

        // Brukeren sveipet til Recents / varsler uten å åpne en annen app — gå til ro.
        if (recentsOrShade) return false

        // Kun overlays eller vår egen app holder en nylig sett sesjon i live en kort stund.
        if (!overlayOrStaleUs) return false
        // Example: last seen at 10 000 ms and now 12 500 with no started activity gives true; at
        // 14 500 it gives false.
        if (!isActivityStarted() && lastSeenAllowedMs > 0L && now - lastSeenAllowedMs < 4000L) return true

        return false
    }

    /**
     * Runs the same ladder on ForegroundTracker's value, but never stamps lastSeenAllowedMs, so
     * only shouldYieldForAllowedApp marks the session as seen.
     */
    fun shouldSkipLeavePull(): Boolean {
        val session = allowedLaunchPackage ?: return false
        val fg = ForegroundTracker.current(4000L)
        if (fg == session) return true
        // Komplementære apper hos en aktiv sesjon teller aldri som pull-grunn.
        if (isSessionCompanion(fg)) return true
        val launchedAgo = if (allowedLaunchAtMs > 0L) System.currentTimeMillis() - allowedLaunchAtMs else Long.MAX_VALUE
        if (hasAllowedLaunchGrace() && launchedAgo < 4000L) return true
        val stillLaunching = hasAllowedLaunchGrace() && lastSeenAllowedMs == 0L
        if (stillLaunching) return true
        // Recents/varsler hopper ikke over pull.
        if (fg?.contains("systemui", ignoreCase = true) == true) return false
        if (isTransientOverlay(fg) || fg.isNullOrBlank()) {
            // Kort overlay rett etter at den tillatte appen var synlig teller ikke som pull-grunn.
            if (!isActivityStarted() && lastSeenAllowedMs > 0L &&
                System.currentTimeMillis() - lastSeenAllowedMs < 4000L) {
                return true
            }
            return false
        }
        return false
    }
}
