package com.alvitor.kontroll

/**
 * Ajaaknad, mille jooksul rakendus annab Family Linkile teed,
 * ning järelevalve kadumise järgne settle- ja reclaim-aken.
 */
object ScreenTimeUiGate {
    /** Vaikimisi yield-aken mark() jaoks. */
    private const val GRACE_MS = 90_000L
    /** Kui kaua viimane FL-signaal loeb aktiivseks yieldiks. */
    private const val ACTIVE_YIELD_MS = 2_500L
    /** Sticky-akna pikkus. */
    private const val STICKY_GRACE_MS = 180_000L
    /** Settle-aken pärast järelevalve kadumist. */
    private const val POST_UNLOCK_SETTLE_MS = 1_500L
    /** Reclaim-aken pärast järelevalve kadumist. */
    private const val RECLAIM_WINDOW_MS = 20_000L
    /** Kui kaua FL peab puuduma, enne kui järelevalve loetakse kadunuks. */
    private const val ABSENT_UNLOCK_MS = 900L
    /** Varajase hindi yield-aken. */
    private const val EARLY_HINT_GRACE_MS = 45_000L
    /**
     * Deadlines are epoch ms from currentTimeMillis, and 0 means closed or never seen.
     */
    @Volatile private var allowUntilMs = 0L
    @Volatile private var settleUntilMs = 0L
    @Volatile private var reclaimUntilMs = 0L
    @Volatile private var stickyUntilMs = 0L
    @Volatile private var lastMarkedAtMs = 0L
    @Volatile private var lastPkg: String? = null
    @Volatile private var lastCls: String? = null
    /** Viimase elava Family Link signaali aeg. */
    @Volatile private var lastLiveFlAtMs = 0L
    @Volatile private var absentSinceMs = 0L

    fun mark(pkg: String? = null, cls: String? = null, graceMs: Long = GRACE_MS) {
        val now = System.currentTimeMillis()
        lastMarkedAtMs = now
        val until = now + graceMs
        // A mark only extends the deadline and never shortens it. A new mark also cancels any
        // pending reclaim.
        if (until > allowUntilMs) allowUntilMs = until
        reclaimUntilMs = 0L
        if (!pkg.isNullOrBlank()) lastPkg = pkg
        if (!cls.isNullOrBlank()) lastCls = cls
    }

    /** Pikem yield-aken, mis hoiab ka sticky-olekut. */
    fun markSticky(pkg: String? = null, cls: String? = null) {
        stickyUntilMs = System.currentTimeMillis() + STICKY_GRACE_MS
        mark(pkg, cls, STICKY_GRACE_MS)
    }

    /** Elav Family Link nähtud: nullib puudumise ja märgib sticky. */
    fun noteLiveFamilyLink(pkg: String? = null, cls: String? = null) {
        lastLiveFlAtMs = System.currentTimeMillis()
        absentSinceMs = 0L
        markSticky(pkg, cls)
    }

    /**
     * Varajane hint: lühem yield-aken; värskendab FL-signaali aega, kui see on vanem kui
     * aktiivse yieldi aken.
     */
    fun markEarlyHint(pkg: String? = null, detail: String? = null) {
        mark(pkg, detail ?: "early_hint", EARLY_HINT_GRACE_MS)
        val now = System.currentTimeMillis()
        // Refreshed only when older than ACTIVE_YIELD_MS, so a fresher live signal keeps its own
        // time.
        if (now - lastLiveFlAtMs > ACTIVE_YIELD_MS) lastLiveFlAtMs = now
        absentSinceMs = 0L
    }

    fun isActive(): Boolean = System.currentTimeMillis() < allowUntilMs

    fun isSticky(): Boolean = System.currentTimeMillis() < stickyUntilMs

    fun recentlyMarked(withinMs: Long = ACTIVE_YIELD_MS): Boolean =
        System.currentTimeMillis() - lastMarkedAtMs < withinMs

    /** Kas tavaline või sticky aken on veel avatud. */
    fun shouldYieldToFamilyLink(): Boolean {
        val now = System.currentTimeMillis()
        return now < allowUntilMs || now < stickyUntilMs
    }

    /** Yield ainult siis, kui aken on avatud ja FL-signaal on värske. */
    fun shouldActivelyYield(): Boolean {
        if (!shouldYieldToFamilyLink()) return false
        return System.currentTimeMillis() - lastLiveFlAtMs <= ACTIVE_YIELD_MS
    }

    fun isReclaimPending(): Boolean {
        val now = System.currentTimeMillis()
        // A reclaim counts only while no yield window is open.
        return now < reclaimUntilMs && !shouldYieldToFamilyLink()
    }

    /**
     * Kutsutakse, kui FL-i pole näha. Püsiv puudumine lõpetab yieldi sunnitud
     * järelevalve kadumisega; tagastab, kas see juhtus.
     */
    fun onNoLiveFamilyLink(): Boolean {
        if (!shouldYieldToFamilyLink()) return false
        val now = System.currentTimeMillis()
        // Ending takes two stages. The live signal must be over 900 ms old, then absence must
        // persist another 900 ms, so the earliest end is about 1.8 s after the last live signal.
        if (now - lastLiveFlAtMs <= ABSENT_UNLOCK_MS) {
            absentSinceMs = 0L
            return false
        }
        if (absentSinceMs == 0L) absentSinceMs = now
        if (now - absentSinceMs < ABSENT_UNLOCK_MS) return false
        return noteSupervisionGone(force = true)
    }

    /** Pärast aja andmist alati sunnitud järelevalve kadumine. */
    fun noteTimeGranted(detail: String? = null): Boolean {
        if (!detail.isNullOrBlank()) lastCls = detail
        lastLiveFlAtMs = 0L
        absentSinceMs = 0L
        // Forced, so a mark made moments ago cannot block it.
        return noteSupervisionGone(force = true)
    }

    /**
     * Järelevalve kadus: sulgeb yield-akna ning avab settle- ja reclaim-akna.
     * Ilma force'ita eiratakse väga hiljutist marki.
     */
    fun noteSupervisionGone(force: Boolean = false): Boolean {
        val now = System.currentTimeMillis()
        // Without force, a mark within the last 1.2 s wins, and supervision is treated as still
        // present.
        if (!force && now - lastMarkedAtMs < 1_200L) return false
        // When already released with a reclaim pending, repeat calls return true without
        // restarting the settle or reclaim windows.
        if (!shouldYieldToFamilyLink() && reclaimUntilMs > now) return true
        if (allowUntilMs > now) allowUntilMs = now
        stickyUntilMs = 0L
        lastLiveFlAtMs = 0L
        absentSinceMs = 0L
        // Backdates the last mark by 5 s, so recentlyMarked() and the 1.2 s guard no longer see
        // it.
        if (force) lastMarkedAtMs = now - 5_000L
        settleUntilMs = now + POST_UNLOCK_SETTLE_MS
        reclaimUntilMs = now + RECLAIM_WINDOW_MS
        return true
    }

    /** Reclaim õnnestus. */
    fun noteReclaimSucceeded() {
        reclaimUntilMs = 0L
        absentSinceMs = 0L
    }

    /** Alias: shouldActivelyYield(). */
    fun shouldSuppressPullBack(): Boolean = shouldActivelyYield()

    /** Kas settle-aken on veel avatud. */
    fun inPostUnlockSettle(): Boolean = System.currentTimeMillis() < settleUntilMs

    fun remainingMs(): Long {
        // The latest of all four windows, or zero once every one has passed.
        val until = maxOf(allowUntilMs, stickyUntilMs, settleUntilMs, reclaimUntilMs)
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun lastDetail(): String =
        "pkg=${lastPkg ?: ""} cls=${lastCls ?: ""} remainMs=${remainingMs()} " +
            "yield=${shouldYieldToFamilyLink()} activeYield=${shouldActivelyYield()} " +
            "sticky=${isSticky()} reclaim=${isReclaimPending()} settle=${inPostUnlockSettle()} " +
            "recent=${recentlyMarked()} liveAge=${(System.currentTimeMillis() - lastLiveFlAtMs).coerceAtLeast(0L)}"

    /**
     * lastPkg and lastCls are kept, so lastDetail() still reports them after clearing.
     */
    fun clear() {
        allowUntilMs = 0L
        settleUntilMs = 0L
        stickyUntilMs = 0L
        reclaimUntilMs = 0L
        lastMarkedAtMs = 0L
        lastLiveFlAtMs = 0L
        absentSinceMs = 0L
    }
}
