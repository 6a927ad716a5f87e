/*
 * Keeps short time windows in which installer, permission and settings screens are let through
 * once the app starts its own update install. beginInstallUi opens the install window,
 * beginInstallPermissionSettings opens both windows, noteConfirmPackage adds one exact package
 * name and reopens the install window, and clear closes everything. allowsPackage compares the
 * current time with each deadline and matches the lowercased name against fixed substrings.
 * Volatile fields let checks on one thread see writes made on another.
 */
package com.alvitor.kontroll

import java.util.Locale

/**
 * Lubab rakenduse uuenduse paigaldamise ekraanid (packageinstaller, kinnituspakett,
 * intentresolver) ainult piiratud aja jooksul pärast seda, kui Kontroll paigalduse käivitas.
 */
object AppUpdateInstallGate {
    @Volatile
    private var allowUntilMs: Long = 0L

    @Volatile
    private var allowSettingsUntilMs: Long = 0L

    @Volatile
    private var confirmPackage: String? = null

    /**
     * The deadline is absolute wall-clock time, so a call at time T with the default allows
     * install screens until T plus 180 s.
     */
    fun beginInstallUi(durationMs: Long = 180_000L) {
        allowUntilMs = System.currentTimeMillis() + durationMs
    }

    fun beginInstallPermissionSettings(durationMs: Long = 120_000L) {
        allowSettingsUntilMs = System.currentTimeMillis() + durationMs
        // Install screens get the same duration here, not the 180 s default.
        beginInstallUi(durationMs)
    }

    fun noteConfirmPackage(packageName: String?) {
        // Null, empty or whitespace-only names return without changing any state.
        val p = packageName?.trim()?.takeIf { it.isNotEmpty() } ?: return
        confirmPackage = p
        // Uses the default duration, so this restarts a 180 s window even if a longer one was
        // open.
        beginInstallUi()
    }

    fun clear() {
        allowUntilMs = 0L
        allowSettingsUntilMs = 0L
        confirmPackage = null
    }

    fun isInstallUiAllowed(): Boolean = System.currentTimeMillis() < allowUntilMs

    fun isSettingsAllowed(): Boolean = System.currentTimeMillis() < allowSettingsUntilMs

    fun isInstallerLike(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        val p = packageName.lowercase(Locale.ROOT)
        return p.contains("packageinstaller") ||
            p.contains("packagemanager") ||
            p == "com.android.packageinstaller" ||
            p == "com.google.android.packageinstaller" ||
            p.contains("miui.packageinstaller") ||
            p.contains("miui.global.packageinstaller") ||
            p.contains("samsung.android.packageinstaller") ||
            p.contains("huawei.android.packageinstaller") ||
            p.contains("vivo.packageinstaller") ||
            p.contains("oppo.packageinstaller") ||
            p.contains("coloros.packageinstaller")
    }

    fun allowsPackage(packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        val p = packageName.lowercase(Locale.ROOT)
        // The noted package must match exactly, unlike the substring checks.
        val extra = confirmPackage?.lowercase(Locale.ROOT)

        if (isInstallUiAllowed()) {
            if (isInstallerLike(p)) return true
            if (p.contains("permissioncontroller") || p.contains("intentresolver")) return true
            if (extra != null && p == extra) return true
        }

        // Checked on its own, so com.android.settings passes only while the settings window is
        // open.
        if (isSettingsAllowed()) {
            if (p.contains("settings") || p.contains("securitycenter")) return true
            if (p.contains("permissioncontroller")) return true
            if (p.contains("safecenter") || p.contains("lbe.security")) return true
            if (p.contains("oneplus.security")) return true
        }

        return false
    }
}
