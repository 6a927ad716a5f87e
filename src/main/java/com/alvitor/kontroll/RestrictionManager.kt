/*
 * Decides which app is in the foreground and whether a child profile may use it, and stores each
 * profile's allowed apps, time limits, bedtime and volume caps in one private SharedPreferences
 * file. Foreground detection tries running tasks first, then ForegroundTracker, then recent usage
 * events, and finally daily usage stats. Blocking checks run in a fixed order: screen-time or
 * Family Link UI, transient overlays, the install and gallery gates, escape surfaces, the
 * always-allowed set, and then the profile's allowed set. Most per-profile settings use a key
 * named as a prefix plus the profile id. Volume and kiosk getters copy a legacy global value into
 * that key the first time they read it.
 */
package com.alvitor.kontroll

import android.app.ActivityManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

/**
 * Holds no mutable fields of its own: all state lives in prefs or in the shared AppPresence,
 * ForegroundTracker, ScreenTimeUiGate and LocalPlayTimeTracker objects, so separate instances see
 * the same settings.
 */
class RestrictionManager(private val context: Context) {

    /**
     * Every key read or written below lives in this one file, and most of them are suffixed with a
     * profile id, e.g. "allowed_apps_<id>".
     */
    private val prefs: SharedPreferences = 
        context.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)

    /**
     * One running task's top activity. visible is forced to true on Android versions below S,
     * where the task info has no visibility flag.
     */
    private data class TopTask(val packageName: String, val className: String, val visible: Boolean)

    /**
     * Launchers, settings, stores, system UI and assistant/YouTube apps that let a child leave the allowed apps.
     */
    private val escapeBlockedPackages = listOf(
        "com.android.vending",
        "com.android.settings",
        "com.android.settings.intelligence",
        "com.google.android.settings",
        "com.google.android.settings.intelligence",
        "com.miui.securitycenter",
        "com.miui.securityadd",
        "com.miui.cleanmaster",
        "com.miui.powerkeeper",
        "com.miui.home",
        "com.mi.android.globallauncher",
        "com.android.launcher",
        "com.android.launcher3",
        "com.android.searchlauncher",
        "com.google.android.apps.nexuslauncher",
        "com.huawei.android.launcher",
        "com.oppo.launcher",
        "com.samsung.android.launcher",
        "com.sec.android.app.launcher",
        "com.teslacoilsw.launcher",
        "com.tblenovo.launcher",
        "com.lenovo.launcher",
        "com.lenovo.launcher2",
        "com.lenovo.launcher3",
        "com.zui.launcher",
        "com.zui.launcher.drawer",
        "com.zui.homesettings",
        "com.google.android.apps.kids.home",
        "com.google.android.apps.mediahome.launcher",
        "com.android.systemui",
        "com.android.intentresolver",
        "android",
        "com.google.android.googlequicksearchbox",
        "com.google.android.apps.googleassistant",
        "com.google.android.youtube",
        "com.google.android.youtube.tv",
        "com.google.android.apps.youtube.kids",
        "com.google.android.apps.youtube.music",
    )

    /** Detect current foreground via recent tasks, with usage stats fallback. */
    fun getForegroundPackage(): String? {
        // Read once so that every later branch compares against the same session package, even if
        // AppPresence changes during this call.
        val sessionPkg = AppPresence.sessionPackage()
        // A screen-time or Family Link activity at the top of the first task wins before any
        // visibility check, so the lock screen is reported instead of whatever is under it.
        peekTopComponents(8).firstOrNull()?.let { (pkg, cls) ->
            if (isScreenTimeLimitUi(pkg, cls)) return pkg
        }
        val tasks = peekTopTasks()
        // True only when the session app is among the visible tasks. Below Android S every task
        // counts as visible, so there the session app only has to be running.
        val sessionTaskVisible = sessionPkg != null && tasks.any { it.visible && it.packageName == sessionPkg }
        // Takes the first visible task that is not this app, not a SystemUI package and not a
        // transient overlay, in the order getRunningTasks returns them.
        val nonOverlay = tasks.firstOrNull {
            it.visible &&
                it.packageName != context.packageName &&
                !it.packageName.contains("systemui", ignoreCase = true) &&
                !AppPresence.isTransientOverlay(it.packageName)
        }
        // Session companion apps should not replace a visible timed session
        if (nonOverlay != null) {
            // Example: a timed session for app A is visible and a companion app B is on top; A is
            // reported, so the session keeps counting instead of switching to B.
            if (sessionPkg != null && sessionTaskVisible && AppPresence.isSessionCompanion(nonOverlay.packageName)) {
                return sessionPkg
            }
            return nonOverlay.packageName
        }
        // No task qualified, for instance because every task was filtered out or the list came
        // back empty, but the session task is visible, so it is kept.
        if (sessionPkg != null && sessionTaskVisible) return sessionPkg

        // During an active timed session, accept older tracked foreground data.
        val trackMaxAge = if (sessionPkg != null) 8_000L else 3_500L
        // Returns the tracker's package only if it was updated within trackMaxAge. Example: 5 s
        // old data is accepted during a session (8 s limit) and rejected otherwise (3.5 s limit).
        val tracked = ForegroundTracker.current(trackMaxAge)
        if (tracked != null && tracked != context.packageName) {
            return tracked
        }

        val usageManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        // Only resume events from the last 8 seconds are considered.
        val start = now - 8_000L
        var lastPackage: String? = null
        var lastEventTime = 0L
        try {
            val events = usageManager.queryEvents(start, now)
            val event = UsageEvents.Event()
            // The loop overwrites lastPackage on each resume event, so the result is the last one
            // the iterator yields, not the most frequent one.
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                val isResume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    event.eventType == UsageEvents.Event.ACTIVITY_RESUMED
                } else {
                    event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                }
                if (isResume && !event.packageName.isNullOrBlank()) {
                    lastPackage = event.packageName
                    lastEventTime = event.timeStamp
                    // className is read through runCatching so that a failure here does not drop
                    // the package already recorded.
                    val cls = runCatching { event.className }.getOrNull()
                    // Each usable resume event also refreshes ForegroundTracker, which keeps later
                    // calls with short max ages fed. This app's own events are never written
                    // there.
                    if (!cls.isNullOrBlank() && lastPackage != context.packageName) {
                        ForegroundTracker.update(lastPackage, cls)
                    }
                }
            }
        } catch (_: Exception) {
        }

        if (lastPackage != null && lastPackage != context.packageName) {
            return lastPackage
        }

        // Past the previous return, lastPackage is either null or this app's own package, so the
        // two checks that return lastPackage below can only yield this app.
        if (sessionPkg != null && isSessionTopVisible(sessionPkg)) return sessionPkg
        if (lastPackage != null && lastEventTime >= ForegroundTracker.updatedAtMs()) return lastPackage
        if (tracked != null) return tracked
        if (lastPackage != null) return lastPackage

        // Last resort: daily-bucket stats over the past minute, picking the package with the
        // newest lastTimeUsed. Returns null when nothing is found.
        val lastUse = usageManager.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            now - 60_000L,
            now
        )
        return lastUse?.maxByOrNull { it.lastTimeUsed }?.packageName
    }

    /** Top tasks as (package, activity class) pairs. */
    fun peekTopComponents(max: Int = 12): List<Pair<String, String>> =
        peekTopTasks(max).map { it.packageName to it.className }

    /**
     * Same visibility rule as TopTask: below Android S, a package counts as visible whenever it
     * has a running task.
     */
    fun isPackageTaskVisible(pkg: String): Boolean =
        peekTopTasks().any { it.visible && it.packageName == pkg }

    /**
     * Keeps getRunningTasks order, so the first entry is the top visible task.
     */
    fun visiblePackageNames(): List<String> =
        peekTopTasks().filter { it.visible }.map { it.packageName }

    /** True when [session] is the first visible task other than this app, SystemUI and transient overlays. */
    fun isSessionTopVisible(session: String?): Boolean {
        if (session.isNullOrBlank()) return false
        // Only the first task that survives the skips decides the result. A different app above
        // the session yields false even if the session is visible lower down.
        for (t in peekTopTasks().filter { it.visible }) {
            val p = t.packageName
            if (p == context.packageName || p.contains("systemui", ignoreCase = true)) continue
            if (AppPresence.isTransientOverlay(p)) continue
            return p == session
        }
        return false
    }

    /**
     * Never throws. Any exception, or a null task list, gives an empty list, and callers then
     * treat the screen as having no tasks.
     */
    private fun peekTopTasks(max: Int = 12): List<TopTask> {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // getRunningTasks is deprecated, and its results depend on what the platform chooses
            // to expose to the caller.
            @Suppress("DEPRECATION")
            val tasks = am.getRunningTasks(max) ?: return emptyList()
            tasks.mapNotNull { info ->
                val top = info.topActivity ?: return@mapNotNull null
                val pkg = top.packageName ?: return@mapNotNull null
                val visible = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    info.isVisible
                } else {
                    true
                }
                // A missing class becomes "", which is why callers use ifBlank or isNotBlank
                // before passing it on.
                TopTask(pkg, top.className ?: "", visible)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Refresh [ScreenTimeUiGate] from tasks + usage-stats when Family Link is on top (not just ForegroundTracker). */
    fun refreshFamilyLinkLockGate(): Boolean {
        // Scans up to 16 tasks. On the first visible lock activity it records it in both
        // ScreenTimeUiGate and ForegroundTracker and stops, so later checks see it at once.
        for (t in peekTopTasks(16)) {
            if (t.visible && isScreenTimeLimitUi(t.packageName, t.className)) {
                // "task" marks a hit found through running tasks when the activity class is blank.
                ScreenTimeUiGate.noteLiveFamilyLink(t.packageName, t.className.ifBlank { "task" })
                ForegroundTracker.update(t.packageName, t.className.takeIf { it.isNotBlank() })
                return true
            }
        }
        // The cost of querying usage events is paid only when the gate already expects Family Link
        // or marked it within the last 30 seconds. Otherwise the result is false.
        if (!ScreenTimeUiGate.shouldYieldToFamilyLink() && !ScreenTimeUiGate.recentlyMarked(30_000L)) {
            return false
        }
        return try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val end = System.currentTimeMillis()
            val events = usm.queryEvents(end - 8_000L, end)
            val ev = UsageEvents.Event()
            var last: String? = null
            var lastClass: String? = null
            // Like getForegroundPackage, only the last resume event in the 8-second window
            // survives. An earlier lock activity covered by another app is therefore ignored.
            while (events.hasNextEvent()) {
                events.getNextEvent(ev)
                val isResume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ev.eventType == UsageEvents.Event.ACTIVITY_RESUMED
                } else {
                    ev.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND
                }
                if (isResume && !ev.packageName.isNullOrBlank()) {
                    last = ev.packageName
                    lastClass = runCatching { ev.className }.getOrNull()
                }
            }
            if (last != null && isScreenTimeLimitUi(last, lastClass)) {
                // "usage" marks a hit found through usage events when no class name was available.
                ScreenTimeUiGate.noteLiveFamilyLink(last, lastClass ?: "usage")
                ForegroundTracker.update(last, lastClass)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            // Failures, such as missing usage access, are only logged at debug level and reported
            // as "not found".
            Log.d("LapseKontroll", "refreshFamilyLinkLockGate usage: ${e.message}")
            false
        }
    }

    /**
     * Order matters: the exemptions come before the escape check, and the escape check comes
     * before the allow list. Example: a launcher in the allowed set is still blocked, because
     * isEscapeSurface returns true first. A null package is never blocked.
     */
    fun isPackageBlocked(profileId: String, packageName: String?): Boolean {
        if (packageName == null) return false
        if (packageName == context.packageName) return false
        // Timed-out / Family Link / digital wellbeing lock must never be auto-relaunched or killed.
        if (isScreenTimeLimitUi(packageName)) return false
        if (isTransientSystemOverlay(packageName)) return false
        if (AppUpdateInstallGate.allowsPackage(packageName)) return false
        if (GalleryDeleteGate.allowsPackage(packageName)) return false
        if (isEscapeSurface(packageName)) return true
        if (isAlwaysAllowed(packageName)) return false
        // When a profile has no stored set, the result is an empty set, so every app that reaches
        // this point is blocked.
        return packageName !in getAllowedPackages(profileId)
    }

    /** Quick overlays that should not be treated as a new foreground app. */
    fun isTransientSystemOverlay(packageName: String?): Boolean {
        // Only AppPresence's transient overlays qualify. Among those, SystemUI packages still
        // return false, so they remain subject to the checks that follow.
        if (!AppPresence.isTransientOverlay(packageName)) return false
        // Keep SystemUI (screenshot menu, power menu) blocked when disallowed
        return packageName.isNullOrBlank() || !packageName.contains("systemui", ignoreCase = true)
    }

    /**
     * OEM / Google screen-time, family-link, or digital wellbeing lock UI — never auto-relaunch/kill.
     */
    fun isScreenTimeLimitUi(packageName: String?, activityClass: String? = null): Boolean {
        // Package checks are case-insensitive because of lowercase(). A null or blank package
        // skips straight to the class checks.
        if (!packageName.isNullOrBlank()) {
            val pkg = packageName.lowercase()
            // Exact stock Family Link Kids package — any activity, never fight it.
            if (pkg == "com.google.android.apps.kids.familylink") return true
            if (pkg == "com.google.android.apps.kids.familylinkhelper") return true
            if (pkg == "com.google.android.apps.kids.familylinkmanager") return true
            if (pkg == "com.google.android.apps.wellbeing") return true
            // Supervision / timed-out device surfaces (GMS, OEM)
            if (pkg == "com.google.android.gms.supervision") return true
            // The plain GMS package counts only when its activity class matches one of these
            // words. Otherwise it falls through, and because its name contains none of the
            // substrings below, only the class checks can still match it.
            if (pkg == "com.google.android.gms") {
                val cls = activityClass?.lowercase()
                if (cls != null && (
                        cls.contains("kids") ||
                            cls.contains("supervision") ||
                            cls.contains("lockscreen") ||
                            cls.contains("parentaccess") ||
                            cls.contains("downtime")
                        )
                ) {
                    return true
                }
            }
            // Substring rules catch OEM or renamed packages. Example: any package containing
            // "screentime" matches, whatever its activity.
            if (pkg.contains("familylink")) return true
            if (pkg.contains("screentime")) return true
            if (pkg.contains("digitalwellbeing") || pkg.contains("digital.wellbeing")) return true
            if (pkg.contains("parentalcontrol") || pkg.contains("parental_control")) return true
            if (pkg.contains("gms.kids") || pkg.contains("gms.supervision")) return true
            if (pkg.contains("parentalcontrols")) return true
        }
        // Class checks are independent of the package, so a matching activity class is enough on
        // its own. Example: a class containing "supervised" and "limit" returns true.
        if (!activityClass.isNullOrBlank()) {
            val cls = activityClass.lowercase()
            if (cls.contains("screentime") || cls.contains("time_limit") || cls.contains("timelimit")) return true
            if (cls.contains("familylink") || cls.contains("family_link")) return true
            if (cls.contains("lockscreenactivity") || cls.contains("lockscreenunlock")) return true
            if (cls.contains("parentaccess") || cls.contains("verify_parent") || cls.contains("verifyparent")) return true
            if (cls.contains("gms.kids") || cls.contains("android.gms.kids")) return true
            // "supervised" or "parental" alone is not enough. A lock, limit or timeout word must
            // also appear, which keeps ordinary parental-settings screens from matching.
            if (cls.contains("supervised") && (cls.contains("lock") || cls.contains("limit"))) return true
            if (cls.contains("parental") && (cls.contains("lock") || cls.contains("limit") || cls.contains("timeout"))) return true
            if (cls.contains("devicelocked") || cls.contains("device_locked")) return true
            if (cls.contains("downtimeactivity") || cls.contains("dailylimitactivity") || cls.contains("applimitsactivity")) return true
            // Digital wellbeing "app suspended / blocked by device policy" surfaces (any OEM)
            if (cls.contains("blockedsettings")) return true
            if (cls.contains("blockedappactivity")) return true
            if (cls.contains("suspendedappactivity")) return true
            if (cls.contains("show_suspended") || cls.contains("showsuspended")) return true
        }
        // Reached when both the package and the class are null or blank, or when nothing matched.
        return false
    }

    /** True if a Family Link / wellbeing lock window is visible among the recent tasks. */
    fun isFamilyLinkLockInTasks(): Boolean =
        peekTopTasks(16).any { it.visible && isScreenTimeLimitUi(it.packageName, it.className) }

    /**
     * Launcher, settings, store, system UI and assistant surfaces that let a child leave the allowed apps.
     */
    fun isEscapeSurface(packageName: String, activityClass: String? = null): Boolean {
        if (packageName == context.packageName) return false
        // Without an explicit class, the tracker's last recorded class is used, whichever package
        // it was recorded for.
        val cls = activityClass ?: ForegroundTracker.currentClass()
        // Never intervene while Family Link / wellbeing limit is the live foreground task
        if (isScreenTimeLimitUi(packageName, cls)) return false
        // While ScreenTimeUiGate says to actively yield, nothing counts as an escape surface, so
        // isPackageBlocked falls back to the allow list.
        if (ScreenTimeUiGate.shouldActivelyYield()) return false
        val pkg = packageName.lowercase()

        // While a Family Link lock is visible, "android" / SystemUI belong to it
        if ((pkg == "android" || pkg.contains("systemui")) && isFamilyLinkLockInTasks()) {
            return false
        }

        // The system's blocked / suspended app dialog is not an escape surface.
        if (pkg == "android") {
            // Detected either from the given or tracked class, or from any of the top 6 task
            // components that belong to "android" and have a BlockedApp or Suspended class.
            val blockedDlg = (cls?.contains("BlockedApp", ignoreCase = true) == true ||
                cls?.contains("Suspended", ignoreCase = true) == true) ||
                peekTopComponents(6).any { (p, c) ->
                    p == "android" &&
                        (c.contains("BlockedApp", ignoreCase = true) ||
                            c.contains("Suspended", ignoreCase = true))
                }
            if (blockedDlg) return false
        }

        // The install and gallery gates override both the exact list and every substring rule
        // below.
        if (AppUpdateInstallGate.allowsPackage(packageName)) return false
        if (GalleryDeleteGate.allowsPackage(packageName)) return false
        // This is an exact, case-sensitive match against the list. The lowercase substring rules
        // that follow also catch variants not in it.
        if (packageName in escapeBlockedPackages) return true

        // Any "android" window that is not the blocked or suspended dialog is treated as an
        // escape, for example a chooser or a system dialog.
        if (pkg == "android") return true
        if (pkg.contains("securitycenter") || pkg.contains("packageinstaller")) return true
        if (pkg.contains("powerkeeper") || pkg.contains("cleanmaster") || pkg.contains("securityadd")) return true
        if (pkg.contains("vending") || pkg.contains("android.settings")) return true
        if (pkg.contains("homesettings") || (pkg.contains("zui") && pkg.contains("settings"))) return true
        if (pkg.contains("intentresolver") || pkg.contains("documentsui")) return true
        if (pkg.contains("systemui")) return true
        // Any package with "launcher" in its name matches unless it also contains "kontroll".
        if ("launcher" in pkg && "kontroll" !in pkg) return true
        if (pkg.contains("searchlauncher")) return true
        // Catches ".home" launchers from these vendors that the exact list does not name.
        if (pkg.endsWith(".home") && (pkg.contains("miui") || pkg.contains("lenovo") || pkg.contains("tblenovo"))) return true
        if (pkg == "com.google.android.youtube" || pkg.contains("youtube.kids") ||
            pkg.endsWith(".youtube") || pkg.contains("youtube.tv") || pkg.contains("youtube.music")
        ) return true
        // "voiceinteraction" catches voice assistant services whose package names contain that
        // word but are not in the list.
        if (pkg.contains("googlequicksearchbox") || pkg.contains("googleassistant") ||
            pkg.contains("voiceinteraction")
        ) return true

        return false
    }

    /**
     * Screen-time UI is checked first, so it returns true even for packages that isEscapeSurface
     * would flag. Escapes are checked next, so SystemUI is never always-allowed here.
     */
    fun isAlwaysAllowed(packageName: String): Boolean {
        // Family Link / wellbeing / screen-time UI must never be killed, minimized, or auto-launched over.
        if (isScreenTimeLimitUi(packageName)) return true
        // Escape surfaces are never safe defaults.
        if (isEscapeSurface(packageName)) return false
        // The list and the substring checks overlap. The substring form also covers vendor
        // variants such as other incallui packages.
        if (packageName in systemCriticalPackages) return true
        val pkg = packageName.lowercase()
        return pkg.contains("permissioncontroller") ||
            pkg.contains("incallui") ||
            (pkg.contains("telecom") && pkg.contains("server")) ||
            pkg == "com.android.phone"
    }

    /**
     * This field is declared after the methods that read it. That works because it is set during
     * construction, before any method can be called on the instance.
     */
    private val systemCriticalPackages = listOf(
        "com.android.permissioncontroller",
        "com.google.android.permissioncontroller",
        "com.android.incallui",
        "com.android.server.telecom",
        "com.android.phone"
    )

    /**
     * Independent of isAlwaysAllowed: no escape or screen-time checks, only name matches. Example:
     * "com.android.server.telecom" returns true through the endsWith check.
     */
    fun isHiddenFromChildLauncher(packageName: String): Boolean {
        val pkg = packageName.lowercase()
        if ("systemui" in pkg || "permissioncontroller" in pkg || "incallui" in pkg) return true
        if (pkg == "com.android.phone" || pkg.endsWith(".server.telecom")) return true
        return "telecom" in pkg && "server" in pkg
    }

    /**
     * The set is copied with toSet because the set returned by SharedPreferences must not be
     * modified by callers.
     */
    fun getAllowedPackages(profileId: String): Set<String> = 
        prefs.getStringSet("allowed_apps_$profileId", null)?.toSet() ?: emptySet()

    fun initNewProfileDefaults(profileId: String) {
        // Creates an empty allow list only when none exists, so calling this again never wipes a
        // configured profile.
        if (!prefs.contains("allowed_apps_$profileId")) {
            prefs.edit().putStringSet("allowed_apps_$profileId", HashSet<String>()).apply()
        }
    }

    fun clearProfileData(profileId: String) {
        // All the per-profile keys are removed in one editor and written asynchronously by
        // apply(). Legacy global keys without a profile suffix are left in place.
        prefs.edit().apply {
            remove("allowed_apps_$profileId")
            remove("max_volume_$profileId")
            remove("max_notif_volume_$profileId")
            remove("max_alarm_volume_$profileId")
            remove("kiosk_mode_$profileId")
            remove("parent_phone_$profileId")
            remove("screen_limit_enabled_$profileId")
            remove("screen_limit_minutes_$profileId")
            remove("bedtime_enabled_$profileId")
            remove("bedtime_start_$profileId")
            remove("bedtime_end_$profileId")
        }.apply()
    }

    /**
     * This is a read-modify-write of the whole set. Two concurrent calls for the same profile can
     * overwrite each other's change.
     */
    fun setPackageAllowed(profileId: String, packageName: String, allowed: Boolean) {
        val current = getAllowedPackages(profileId).toMutableSet()
        if (allowed) {
            // Never whitelist launchers/settings/stores — session escape vectors.
            if (isEscapeSurface(packageName)) return
            current.add(packageName)
        } else {
            current.remove(packageName)
        }
        // A new HashSet is stored rather than the edited copy, which keeps the stored value
        // independent of the local set.
        prefs.edit().putStringSet("allowed_apps_$profileId", HashSet(current)).apply()
    }

    /**
     * Defaults to enabled when the key has never been written.
     */
    fun isMonitoringEnabled(): Boolean = 
        prefs.getBoolean("monitoring_enabled", true)

    fun setMonitoringEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("monitoring_enabled", enabled).apply()
    }

    fun isScreenLimitEnabled(profileId: String): Boolean =
        prefs.getBoolean("screen_limit_enabled_$profileId", false)

    fun setScreenLimitEnabled(profileId: String, enabled: Boolean) {
        prefs.edit().putBoolean("screen_limit_enabled_$profileId", enabled).apply()
    }

    /** Daily play time budget (default 2h) */
    fun getScreenLimitMinutes(profileId: String): Int =
        prefs.getInt("screen_limit_minutes_$profileId", 120)

    fun setScreenLimitMinutes(profileId: String, minutes: Int) {
        // The value is clamped to 5..480 minutes. Example: 600 is stored as 480, and 0 is stored
        // as 5.
        prefs.edit().putInt("screen_limit_minutes_$profileId", minutes.coerceIn(5, 480)).apply()
    }

    fun isBedtimeEnabled(profileId: String): Boolean =
        prefs.getBoolean("bedtime_enabled_$profileId", false)

    fun setBedtimeEnabled(profileId: String, enabled: Boolean) {
        prefs.edit().putBoolean("bedtime_enabled_$profileId", enabled).apply()
    }

    /**
     * The default is used both when the key is absent and when getString returns null.
     */
    fun getBedtimeStart(profileId: String): String =
        prefs.getString("bedtime_start_$profileId", "21:00") ?: "21:00"

    fun getBedtimeEnd(profileId: String): String =
        prefs.getString("bedtime_end_$profileId", "07:00") ?: "07:00"

    fun setBedtimeStart(profileId: String, time: String) {
        // A time string that ScreenTimeHelper.parseTime rejects is silently ignored, and the
        // previous value stays.
        if (ScreenTimeHelper.parseTime(time) != null) {
            prefs.edit().putString("bedtime_start_$profileId", time).apply()
        }
    }

    fun setBedtimeEnd(profileId: String, time: String) {
        if (ScreenTimeHelper.parseTime(time) != null) {
            prefs.edit().putString("bedtime_end_$profileId", time).apply()
        }
    }

    /**
     * Today's screen time for the current profile: the larger of the local play time counter
     * and the UsageStats foreground time of other apps.
     */
    fun getTodayScreenTimeMs(): Long {
        // Falls back to the "default" profile id when no current profile has been stored.
        val profileId = prefs.getString("current_profile_id", "default") ?: "default"
        return getTodayScreenTimeMs(profileId)
    }

    /**
     * Takes the larger of the two sources, so neither can hide usage from the other. Example: a
     * local count of 40 minutes and 55 minutes of usage-stats time gives 55 minutes. This app's
     * own foreground time is excluded.
     */
    fun getTodayScreenTimeMs(profileId: String): Long {
        val local = LocalPlayTimeTracker.getUsedMs(context, profileId)
        val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val start = ScreenTimeHelper.dayStartMillis()
        val end = System.currentTimeMillis()
        val fromUsage = usageStats.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            start,
            end
        ).orEmpty()
            .filter { it.packageName != context.packageName }
            .sumOf { it.totalTimeInForeground }
        return maxOf(local, fromUsage)
    }

    /**
     * Returns false whenever the limit is disabled, regardless of time used. Otherwise the local
     * tracker's own verdict is checked first, and the combined total is compared only if that
     * verdict is false.
     */
    fun isScreenTimeLimitExceeded(profileId: String): Boolean {
        if (!isScreenLimitEnabled(profileId)) return false
        if (LocalPlayTimeTracker.isLimitExceeded(context, profileId, getScreenLimitMinutes(profileId))) {
            return true
        }
        val limitMs = LocalPlayTimeTracker.getEffectiveLimitMs(
            context, profileId, getScreenLimitMinutes(profileId)
        )
        // The effective limit comes from LocalPlayTimeTracker and is based on the stored minutes.
        return getTodayScreenTimeMs(profileId) >= limitMs
    }

    fun isBedtimeActive(profileId: String): Boolean {
        if (!isBedtimeEnabled(profileId)) return false
        return ScreenTimeHelper.isBedtimeActive(
            getBedtimeStart(profileId),
            getBedtimeEnd(profileId)
        )
    }

    /**
     * These are thin aliases: screen-time blocking is exactly the limit check, and bedtime
     * blocking is exactly the bedtime check.
     */
    fun isScreenTimeBlocked(profileId: String): Boolean = isScreenTimeLimitExceeded(profileId)
    fun isBedtimeBlocked(profileId: String): Boolean = isBedtimeActive(profileId)
    fun isTimeRestricted(profileId: String): Boolean =
        isScreenTimeBlocked(profileId) || isBedtimeBlocked(profileId)

    fun getScreenTimeStatus(profileId: String): ScreenTimeStatus {
        // Integer division rounds down. Example: 119,999 ms is reported as 1 minute.
        val usedMinutes = (getTodayScreenTimeMs(profileId) / 60_000L).toInt()
        val limitMinutes = getScreenLimitMinutes(profileId)
        val bonusMinutes = (LocalPlayTimeTracker.getBonusMs(context, profileId) / 60_000L).toInt()
        val effectiveLimitMinutes = (
            LocalPlayTimeTracker.getEffectiveLimitMs(context, profileId, limitMinutes) / 60_000L
        ).toInt()
        // Usage and the limit check are computed separately, so the reported minutes and the
        // exceeded flag can come from slightly different moments.
        return ScreenTimeStatus(
            usedMinutes,
            limitMinutes,
            isScreenLimitEnabled(profileId),
            isScreenTimeLimitExceeded(profileId),
            isBedtimeEnabled(profileId),
            isBedtimeActive(profileId),
            getBedtimeStart(profileId),
            getBedtimeEnd(profileId),
            bonusMinutes,
            effectiveLimitMinutes,
        )
    }

    fun grantPlayTimeMinutes(profileId: String, minutes: Int) {
        LocalPlayTimeTracker.grantExtraMinutes(context, profileId, minutes)
    }

    fun resetLocalPlayTime(profileId: String) {
        LocalPlayTimeTracker.resetToday(context, profileId)
    }

    /**
     * Lists the top apps by today's foreground time, excluding this app and apps with zero time.
     */
    fun getAppUsageReport(limit: Int = 10): List<AppUsageEntry> {
        val usageStats = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val start = ScreenTimeHelper.dayStartMillis()
        val end = System.currentTimeMillis()
        val stats = usageStats.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end)
            .orEmpty()
        val pm = context.packageManager
        return stats
            .filter { it.packageName != context.packageName && it.totalTimeInForeground > 0 }
            .sortedByDescending { it.totalTimeInForeground }
            .take(limit)
            .map { stat ->
                AppUsageEntry(
                    stat.packageName,
                    runCatching {
                        // If the label cannot be loaded, for example because the app was
                        // uninstalled, the package name is shown instead.
                        pm.getApplicationInfo(stat.packageName, 0).loadLabel(pm).toString()
                    }.getOrDefault(stat.packageName),
                    stat.totalTimeInForeground
                )
            }
    }

    // ====== VOLUME (per profile with legacy migration) ======

    fun getMaxVolume(profileId: String): Int {
        // Every read first tries the one-time migration of the legacy global value. Without either
        // key, the default is 50.
        migrateGlobalInt("max_volume", "max_volume_$profileId", 50)
        return prefs.getInt("max_volume_$profileId", 50)
    }
    fun setMaxVolume(profileId: String, volume: Int) {
        // Stored values are clamped to 0..100, so out-of-range input is saved at the nearest
        // bound.
        prefs.edit().putInt("max_volume_$profileId", volume.coerceIn(0, 100)).apply()
    }

    fun getMaxNotifVolume(profileId: String): Int {
        migrateGlobalInt("max_notif_volume", "max_notif_volume_$profileId", 50)
        return prefs.getInt("max_notif_volume_$profileId", 50)
    }
    fun setMaxNotifVolume(profileId: String, volume: Int) {
        prefs.edit().putInt("max_notif_volume_$profileId", volume.coerceIn(0, 100)).apply()
    }

    fun getMaxAlarmVolume(profileId: String): Int {
        // The alarm cap defaults to 70, unlike the other two caps, which default to 50.
        migrateGlobalInt("max_alarm_volume", "max_alarm_volume_$profileId", 70)
        return prefs.getInt("max_alarm_volume_$profileId", 70)
    }
    fun setMaxAlarmVolume(profileId: String, volume: Int) {
        prefs.edit().putInt("max_alarm_volume_$profileId", volume.coerceIn(0, 100)).apply()
    }

    // ====== EXTRAS ======

    fun isKioskMode(profileId: String): Boolean {
        // Same read-time migration as the volume caps, for the legacy global kiosk flag.
        migrateGlobalBool("kiosk_mode", "kiosk_mode_$profileId")
        return prefs.getBoolean("kiosk_mode_$profileId", false)
    }
    fun setKioskMode(profileId: String, enabled: Boolean) {
        prefs.edit().putBoolean("kiosk_mode_$profileId", enabled).apply()
    }

    fun getParentPhone(profileId: String): String =
        prefs.getString("parent_phone_$profileId", "") ?: ""
    fun setParentPhone(profileId: String, phone: String) {
        // The number is trimmed but not otherwise validated, and an unset number reads back as "".
        prefs.edit().putString("parent_phone_$profileId", phone.trim()).apply()
    }

    /** Human-readable reason when play time or bedtime is blocking. */
    fun getTimeBlockMessage(profileId: String): String? {
        // Bedtime is checked first, so when both restrictions apply the message shows the bedtime
        // window.
        return when {
            isBedtimeBlocked(profileId) ->
                "Magamaminek (${getBedtimeStart(profileId)}–${getBedtimeEnd(profileId)})"
            isScreenTimeBlocked(profileId) ->
                "Sinu aeg on läbi"
            else -> null
        }
    }

    /**
     * Copies the global value only when the profile key is missing and the global key exists, so
     * it runs at most once per profile. The global key itself is kept, so new profiles inherit it
     * too.
     */
    private fun migrateGlobalInt(globalKey: String, profileKey: String, fallback: Int) {
        if (!prefs.contains(profileKey) && prefs.contains(globalKey)) {
            prefs.edit().putInt(profileKey, prefs.getInt(globalKey, fallback)).apply()
        }
    }

    private fun migrateGlobalBool(globalKey: String, profileKey: String) {
        if (!prefs.contains(profileKey) && prefs.contains(globalKey)) {
            prefs.edit().putBoolean(profileKey, prefs.getBoolean(globalKey, false)).apply()
        }
    }
}
