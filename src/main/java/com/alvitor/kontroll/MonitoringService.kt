package com.alvitor.kontroll

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Started service, never bound (onBind returns null); the companion's instance field exposes the
 * live object to static entry points, which act only through it or start the service when it is
 * null.
 */
class MonitoringService : Service() {
    /**
     * Parent of every coroutine launched here, so cancelling it in onDestroy stops the poll loop,
     * update checks, boot reclaim and pull retries together.
     */
    private val serviceJob = Job()
    /**
     * Main dispatcher, so coroutine bodies run on the main thread like the receivers and the
     * volume observer's Handler.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    private lateinit var restrictionManager: RestrictionManager
    private lateinit var overlayHelper: OverlayBlockHelper
    private lateinit var statusBarBlock: StatusBarBlockHelper
    private lateinit var audioManager: AudioManager
    /**
     * Kept so onDestroy can unregister the same observer instance that was registered.
     */
    private var volumeObserver: ContentObserver? = null

    /**
     * Wall-clock time of the last missing-permission warning, shared by the usage-stats and
     * overlay warnings, so one 15 s window logs at most one of them.
     */
    private var lastPermWarnMs = 0L
    /**
     * Throttles the default-home warning to one per 20 s.
     */
    private var lastHomeWarnMs = 0L
    /**
     * Stamped by reclaimNow; attempts closer than 280 ms to the previous one are dropped.
     */
    private var lastReclaimAttemptMs = 0L
    /**
     * Last reclaim log time; reclaim_ok is logged at most once per second and reclaim attempts at
     * most once per 800 ms.
     */
    private var lastReclaimLogMs = 0L
    /** No block overlay is shown before this time. */
    private var suppressOverlayUntilMs = 0L
    /**
     * Wall-clock start of an escalation, stamped only by a hard escape and reset to 0 whenever
     * pulling stops or yields; once nonzero and older than 400 ms it lets a pull clear the task.
     */
    private var escalateBringMs = 0L
    /**
     * The boot reclaim loop, if any; scheduleBootReclaim does not start a second one while this is
     * active.
     */
    private var bootReclaimJob: Job? = null
    /**
     * Throttles the device_lock_yield event to one per 2 s.
     */
    private var lastDeviceLockLogMs = 0L
    /**
     * Throttles the full-screen nudge to one per 2 s.
     */
    private var lastFullscreenNudgeMs = 0L
    /**
     * Time of the last relaunch that passed bringToFront's throttle; relaunches within 280 ms of
     * it are skipped.
     */
    private var lastBringMs = 0L

    override fun onCreate() {
        super.onCreate()
        // Assigned before anything else so companion methods see a running service from here on.
        instance = this
        // Must be set before createNotification, which reads monitoring state from it; reading the
        // lateinit field earlier would throw.
        restrictionManager = RestrictionManager(this)
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        overlayHelper = OverlayBlockHelper(this)
        statusBarBlock = StatusBarBlockHelper(this)
        
        // On API 26+ the channel must exist before startForeground posts on it, and a service
        // started with startForegroundService has to call startForeground promptly.
        createNotificationChannel()
        startForeground(1, createNotification())
        
        // Setup observers
        setupVolumeObserver()
        try {
            // The volume-changed action is not a public constant, so it is spelled out; any
            // registration failure is swallowed, leaving only the content observer active.
            val filter = IntentFilter("android.media.VOLUME_CHANGED_ACTION")
            registerReceiver(volumeReceiver, filter)
        } catch (_: Exception) { }
        try {
            val lockFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // From API 33 a receiver registered at runtime must state its export flag explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(lockReceiver, lockFilter, Context.RECEIVER_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(lockReceiver, lockFilter)
            }
        } catch (e: Exception) {
            Log.w("LapseKontroll", "lock receiver: ${e.message}")
        }
        
        // Starts the poll loop and the update checker; both keep running until serviceJob is
        // cancelled.
        startMonitoring()
        startPeriodicUpdateChecks()
        // elapsedRealtime counts from device boot, so boot reclaim is armed here only within the
        // first 180 000 ms (3 minutes) after boot.
        if (SystemClock.elapsedRealtime() < 180_000L) {
            scheduleBootReclaim("create")
        }
        Log.i("LapseKontroll", "EVENT monitoring_service | active")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After system kills the process, static `instance` may be null until re-assigned.
        if (instance !== this) instance = this
        // Re-posts the foreground notification on every start so its active/paused text follows
        // isMonitoringEnabled; failures are ignored.
        try {
            startForeground(1, createNotification())
        } catch (_: Exception) { }
        // The intent is null when the system recreates a sticky service, which skips both
        // branches; the boot flag is tested first, so an intent carrying both extras only arms
        // boot reclaim.
        if (intent?.getBooleanExtra(EXTRA_BOOT_RECLAIM, false) == true) {
            scheduleBootReclaim("start")
        } else if (intent?.getBooleanExtra(EXTRA_PULL_NOW, false) == true) {
            // First matching case wins: keyguard yield, then the supervision gate, then a pending
            // reclaim, otherwise a normal enforcement pass.
            when {
                DeviceLockGate.shouldYieldToSystemLock(this) ->
                    yieldForDeviceLock("start")
                ScreenTimeUiGate.shouldYieldToFamilyLink() -> yieldToScreenTimeUi()
                ScreenTimeUiGate.isReclaimPending() -> reclaimNow("start")
                else -> enforceNow()
            }
        }
        // START_STICKY asks the system to recreate the service after killing it, without
        // redelivering the last intent.
        return START_STICKY
    }

    /** Recents swipe: unless exit is allowed, restart the service and enforce again. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Same preference file and keys as every other check in this class.
        val prefs = getSharedPreferences("restriction_prefs", MODE_PRIVATE)
        // With exit allowed or admin mode active, the swipe stands and no restart is requested.
        if (AppExitGate.isExitAllowed(prefs) || prefs.getBoolean("is_admin_active", false)) {
            Log.i("LapseKontroll", "EVENT monitoring_service | skip_restart_after_exit")
            return
        }
        val session = AppPresence.sessionPackage()
        // Falls back to ForegroundTracker when RestrictionManager reports no foreground package.
        val fg = restrictionManager.getForegroundPackage() ?: ForegroundTracker.current(8_000L)
        val sessionOnTop = restrictionManager.isSessionTopVisible(session)
        // The allowed session is kept only if its app is top-visible, is the foreground package,
        // or the foreground is a transient overlay; for example, with session x and foreground x,
        // keep is true and the session continues.
        val keep = session != null &&
            (
                sessionOnTop ||
                    fg == session ||
                    AppPresence.isTransientOverlay(fg)
                )
        // Otherwise the session is ended and AppPresence is told we are in the background before
        // enforcing again.
        if (!keep) {
            AppPresence.endAllowedSession("task_removed")
            AppPresence.forceBackground()
        }
        // A direct restart plus a 400 ms alarm; the alarm is held by AlarmManager, not this
        // process, so it can still fire if the process goes away.
        restartSelf()
        scheduleWatchdogRestart(400L)
        enforceNow()
    }

    /** Restarts this service with an immediate pull request. */
    private fun restartSelf() {
        // EXTRA_PULL_NOW makes onStartCommand run its yield/reclaim/enforce dispatch on arrival.
        val intent = Intent(applicationContext, MonitoringService::class.java)
            .putExtra(EXTRA_PULL_NOW, true)
        try {
            // From API 26 this start must go through startForegroundService; onCreate and
            // onStartCommand both call startForeground to satisfy it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
            Log.i("LapseKontroll", "EVENT monitoring_service | restart_after_task_removed")
        } catch (e: Exception) {
            Log.w("LapseKontroll", "restartSelf failed: ${e.message}")
        }
    }

    /** Independent of serviceScope — survives service coroutine cancellation. */
    private fun scheduleWatchdogRestart(delayMs: Long) {
        try {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            val intent = Intent(applicationContext, MonitoringService::class.java)
                .putExtra(EXTRA_PULL_NOW, true)
            // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new
            // schedule replaces any pending watchdog alarm instead of adding another.
            val pi = PendingIntent.getService(
                applicationContext,
                WATCHDOG_REQ,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Elapsed realtime is unaffected by wall-clock changes, and ELAPSED_REALTIME_WAKEUP
            // with setExactAndAllowWhileIdle lets the alarm wake the device and fire in Doze.
            val at = SystemClock.elapsedRealtime() + delayMs
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi)
            Log.i("LapseKontroll", "EVENT monitoring_service | watchdog_scheduled delayMs=$delayMs")
        } catch (e: Exception) {
            Log.w("LapseKontroll", "watchdog schedule failed: ${e.message}")
        }
    }

    private fun setupVolumeObserver() {
        volumeObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                super.onChange(selfChange)
                checkAndLimitVolume()
            }
        }
        // Watches all of Settings.System including descendants, so any system setting change, not
        // only a volume change, triggers a cap check.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver!!)
    }

    /**
     * Second trigger for checkAndLimitVolume, driven by the volume-changed broadcast.
     */
    private val volumeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkAndLimitVolume()
        }
    }

    /** Screen and user-present events drive the device-lock yield and the reclaim after unlock. */
    private val lockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    // Screen going off — drop our chrome until we can reclaim.
                    yieldForDeviceLock("screen_off")
                }
                Intent.ACTION_USER_PRESENT -> {
                    // The gate is told the user is present before the reclaim runs.
                    DeviceLockGate.noteUserPresent()
                    // Keyguard dismissed — bring our app back.
                    reclaimAfterDeviceUnlock()
                }
                // When the gate does not require a yield nothing happens here; the poll loop or
                // USER_PRESENT takes over.
                Intent.ACTION_SCREEN_ON -> {
                    // Display on, but the keyguard may still cover us.
                    if (DeviceLockGate.shouldYieldToSystemLock(this@MonitoringService)) {
                        yieldForDeviceLock("screen_on_locked")
                    }
                }
            }
        }
    }

    private fun checkAndLimitVolume() {
        val prefs = getSharedPreferences("restriction_prefs", MODE_PRIVATE)
        val isSetupComplete = prefs.getBoolean("is_setup_complete", false)
        val isAdmin = prefs.getBoolean("is_admin_active", false)
        val isExitAllowed = AppExitGate.isExitAllowed(prefs)
        val profileId = prefs.getString("current_profile_id", "default") ?: "default"

        // No caps before setup, in admin mode or while exit is allowed.
        if (!isSetupComplete || isAdmin || isExitAllowed) return

        if (restrictionManager.isMonitoringEnabled()) {
            val musicPercent = restrictionManager.getMaxVolume(profileId)
            val notifPercent = restrictionManager.getMaxNotifVolume(profileId)
            val alarmPercent = restrictionManager.getMaxAlarmVolume(profileId)
            // The notification percentage also caps the ring and system streams.
            val streamPercents = mapOf(
                AudioManager.STREAM_MUSIC to musicPercent,
                AudioManager.STREAM_RING to notifPercent,
                AudioManager.STREAM_NOTIFICATION to notifPercent,
                AudioManager.STREAM_SYSTEM to notifPercent,
                AudioManager.STREAM_ALARM to alarmPercent
            )
            for ((stream, pct) in streamPercents) {
                try {
                    val max = audioManager.getStreamMaxVolume(stream)
                    val current = audioManager.getStreamVolume(stream)
                    // Integer math truncates: max 15 at 40% gives 600/100 = 6, so a level of 9
                    // drops to 6; 33% of 15 gives 495/100 = 4. Levels at or below the cap are
                    // never raised.
                    val limit = (max * pct) / 100
                    if (current > limit) {
                        // Flag 0 changes the level without showing the volume UI; a stream that
                        // throws is skipped and the loop goes on to the next.
                        audioManager.setStreamVolume(stream, limit, 0)
                    }
                } catch (_: Exception) { }
            }
        }
    }

    private fun hasUsagePermission(): Boolean {
        val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        val mode = try {
            // checkOpNoThrow reports the mode without throwing, and any exception counts as
            // errored; only MODE_ALLOWED counts as granted, so MODE_DEFAULT also yields false.
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                packageName,
            )
        } catch (_: Exception) {
            AppOpsManager.MODE_ERRORED
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    private fun hasOverlayPermission(): Boolean = Settings.canDrawOverlays(this)

    private fun isDefaultHome(): Boolean {
        return try {
            // When no default home is chosen, resolveActivity returns the system chooser rather
            // than our activity, so this is true only when our package is the resolved default.
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            packageManager.resolveActivity(intent, 0)?.activityInfo?.packageName == packageName
        } catch (_: Exception) { false }
    }

    /** Periodic update check: first after 90 s, then every 5 minutes while the service lives. */
    private fun startPeriodicUpdateChecks() {
        serviceScope.launch(Dispatchers.IO) {
            delay(90_000L)
            while (true) {
                try {
                    // Errors are logged and the loop goes on; it ends when serviceJob is
                    // cancelled.
                    AppUpdateCoordinator.checkPeriodic(applicationContext, false)
                } catch (e: Exception) {
                    Log.w("LapseKontroll", "periodic update check: ${e.message}")
                }
                delay(300_000L)
            }
        }
    }

    private fun startMonitoring() {
        serviceScope.launch {
            while (true) {
                // Each pass runs enforceNow on the main thread, then picks the next delay from the
                // current state.
                enforceNow()
                // Poll faster when we're not on top so escapes are caught quickly.
                val yielding = !AppPresence.isInForeground()
                val screenTimeYield = ScreenTimeUiGate.shouldYieldToFamilyLink()
                val pending = ScreenTimeUiGate.isReclaimPending()
                // First match wins: keyguard 1 000 ms, supervision gate 900 ms, pending reclaim
                // 350 ms, our UI not in front 220 ms, else 400 ms; a pending reclaim with our UI
                // away therefore waits 350 ms, not 220 ms.
                val delayMs = when {
                    DeviceLockGate.shouldYieldToSystemLock(this@MonitoringService) -> 1_000L
                    screenTimeYield -> 900L
                    pending -> 350L
                    yielding -> 220L
                    else -> 400L
                }
                delay(delayMs)
            }
        }
    }

    /** Hide all child chrome while system keyguard covers us. */
    private fun yieldForDeviceLock(reason: String) {
        overlayHelper.hide()
        // The retry job, escalation and nudge are dropped so no queued relaunch fires over the
        // keyguard; the next pull starts them again from scratch.
        pullRetryJob?.cancel()
        escalateBringMs = 0L
        cancelFullscreenNudge()
        // Keep the shade blocked while the screen is on; leave it alone when the screen is off.
        val screenOff = DeviceLockGate.isScreenOff(this)
        // Without overlay permission the shade helper is left as it is.
        if (!screenOff && hasOverlayPermission()) {
            statusBarBlock.setEnabled(true)
            statusBarBlock.collapsePanels()
        }
        val now = System.currentTimeMillis()
        // Wall-clock 2 s throttle on the event log.
        if (now - lastDeviceLockLogMs > 2_000L) {
            lastDeviceLockLogMs = now
            AppLog.event("device_lock_yield", "reason=$reason")
        }
    }

    /** Shortly after boot, keep bringing the kid UI forward until it is in the foreground. */
    private fun scheduleBootReclaim(reason: String) {
        // Calls from onCreate, onStartCommand and the companion collapse into one loop while it is
        // active.
        if (bootReclaimJob?.isActive == true) return
        val prefs = getSharedPreferences("restriction_prefs", MODE_PRIVATE)
        if (!prefs.getBoolean("is_setup_complete", false) || prefs.getBoolean("is_admin_active", false)) {
            return
        }
        if (AppExitGate.isExitAllowed(prefs)) return
        AppLog.event("boot_reclaim_arm", reason)
        bootReclaimJob = serviceScope.launch {
            // Up to 16 attempts; preferences are re-read on each one, so switching to admin or
            // allowing exit mid-loop stops it.
            repeat(16) { attempt ->
                val guard = getSharedPreferences("restriction_prefs", MODE_PRIVATE)
                if (guard.getBoolean("is_admin_active", false)) return@launch
                if (AppExitGate.isExitAllowed(guard)) return@launch
                if (ScreenTimeUiGate.shouldActivelyYield()) return@launch
                // While locked, the loop waits 900 ms and uses up the attempt without reclaiming.
                if (DeviceLockGate.shouldYieldToSystemLock(this@MonitoringService)) {
                    delay(900L)
                    return@repeat
                }
                if (AppPresence.isInForeground()) {
                    AppLog.event("boot_reclaim_ok", "attempt=$attempt")
                    return@launch
                }
                // Passes ignoreDeviceLock because the locked case was already handled just above.
                reclaimNow("boot", true)
                // Fast 550 ms retries for attempts 0–3, then 1 400 ms; sixteen unlocked attempts
                // wait 4×550 + 12×1 400 = 19 000 ms in total.
                delay(if (attempt < 4) 550L else 1_400L)
            }
        }
    }

    /** After unlock, drop our chrome and bring the kid UI back to the front. */
    private fun reclaimAfterDeviceUnlock() {
        // USER_PRESENT arriving with the screen already off again is treated as a lock.
        if (DeviceLockGate.isScreenOff(this)) {
            yieldForDeviceLock("unlock_screen_off")
            return
        }
        if (ScreenTimeUiGate.shouldActivelyYield()) return
        val prefs = getSharedPreferences("restriction_prefs", MODE_PRIVATE)
        if (!prefs.getBoolean("is_setup_complete", false) || prefs.getBoolean("is_admin_active", false)) {
            return
        }
        if (AppExitGate.isExitAllowed(prefs) || !restrictionManager.isMonitoringEnabled()) return

        // Chrome, retries and the nudge are cleared first; reclaimNow clears them again if it gets
        // as far as bringing us forward.
        overlayHelper.hide()
        statusBarBlock.setEnabled(false)
        pullRetryJob?.cancel()
        escalateBringMs = 0L
        cancelFullscreenNudge()
        AppLog.event("device_unlock_reclaim", ScreenTimeUiGate.lastDetail())

        // After 280 ms the screen and supervision state are checked again; the reclaim skips
        // reclaimNow's keyguard check because USER_PRESENT has already reported the unlock.
        serviceScope.launch {
            delay(280L)
            if (DeviceLockGate.isScreenOff(this@MonitoringService)) return@launch
            if (ScreenTimeUiGate.shouldActivelyYield()) return@launch
            reclaimNow("device_unlock", true)
            // 450 ms later, if our UI is still not in front and nothing requires a yield, one more
            // reclaim bring-forward is made; by then bringToFront's 280 ms throttle has passed.
            delay(450L)
            if (AppPresence.isInForeground() ||
                DeviceLockGate.isScreenOff(this@MonitoringService) ||
                ScreenTimeUiGate.shouldActivelyYield()
            ) {
                return@launch
            }
            bringToFront(forceClearTask = false, forReclaim = true)
        }
    }

    /** Bring our UI back once Screen Time / Family Link no longer holds the device. */
    private fun reclaimNow(reason: String, ignoreDeviceLock: Boolean = false) {
        // Only boot and unlock reclaims pass ignoreDeviceLock; every other caller yields here
        // while the keyguard is up.
        if (!ignoreDeviceLock && DeviceLockGate.shouldYieldToSystemLock(this)) {
            yieldForDeviceLock("reclaim")
            return
        }
        if (ScreenTimeUiGate.shouldActivelyYield()) {
            return
        }
        // A true result from refreshFamilyLinkLockGate stops the reclaim; the same check also
        // gates bringToFront and enforceNow.
        if (restrictionManager.refreshFamilyLinkLockGate()) return
        if (ScreenTimeUiGate.shouldYieldToFamilyLink()) {
            // Gate still says Family Link is up, but it is no longer live — clear it.
            ScreenTimeUiGate.noteSupervisionGone(true)
        }
        val now = System.currentTimeMillis()
        // Already in front: reclaim succeeded.
        if (AppPresence.isInForeground()) {
            ScreenTimeUiGate.noteReclaimSucceeded()
            // Keeps enforceNow from showing the overlay for 800 ms after a successful reclaim.
            suppressOverlayUntilMs = now + 800L
            overlayHelper.hide()
            // Logcat flood: log reclaim_ok at most 1/sec
            if (now - lastReclaimLogMs > 1_000L) {
                lastReclaimLogMs = now
                AppLog.event("screen_time_reclaim_ok", "reason=$reason ${ScreenTimeUiGate.lastDetail()}")
            }
            return
        }
        // Attempts within 280 ms of the last are ignored; the poll loop's 350 ms pending-reclaim
        // spacing gets through on every pass.
        if (now - lastReclaimAttemptMs < 280L) return
        lastReclaimAttemptMs = now

        overlayHelper.hide()
        statusBarBlock.setEnabled(false)
        pullRetryJob?.cancel()
        escalateBringMs = 0L
        cancelFullscreenNudge()
        // The overlay is held off for 1.2 s while our UI comes forward.
        suppressOverlayUntilMs = now + 1_200L
        if (now - lastReclaimLogMs > 800L) {
            lastReclaimLogMs = now
            AppLog.event("screen_time_reclaim", "reason=$reason ${ScreenTimeUiGate.lastDetail()}")
        }
        // forReclaim starts MainActivity once, without clearing the task and without the extra
        // HOME and launcher starts.
        bringToFront(forceClearTask = false, forReclaim = true)
    }

    /**
     * Throttles pull_back logs to one per 250 ms.
     */
    private var lastPullLogMs = 0L
    /**
     * Shared by the log throttles in enforceNow (2 s) and yieldToScreenTimeUi (1.5 s).
     */
    private var lastScreenTimeAllowLogMs = 0L
    /** Pull-back pauses until this time after a bring-to-front. */
    private var suppressPullUntilMs = 0L
    /**
     * At most one retry loop runs; a new pull leaves an active loop in place instead of starting
     * another.
     */
    private var pullRetryJob: Job? = null

    /**
     * One enforcement pass: it checks preconditions and yield conditions in order, ticks the
     * play-time tracker, then decides through shouldPull whether to bring our UI back, show the
     * overlay and start retries; most exits end by capping volume.
     */
    private fun enforceNow() {
        val prefs = getSharedPreferences("restriction_prefs", MODE_PRIVATE)
            val isAdmin = prefs.getBoolean("is_admin_active", false)
        val isExitAllowed = AppExitGate.isExitAllowed(prefs)
            val isSetupComplete = prefs.getBoolean("is_setup_complete", false)
        val profileId = prefs.getString("current_profile_id", "default") ?: "default"
        val isMonitoringEnabled = restrictionManager.isMonitoringEnabled()

        // Not enforcing: overlay, shade block and retries are dropped and the play-time tracker is
        // not ticked.
        if (!isSetupComplete || isAdmin || isExitAllowed || !isMonitoringEnabled) {
            overlayHelper.hide()
            statusBarBlock.setEnabled(false)
            pullRetryJob?.cancel()
            return
        }

        // While GalleryDeleteGate is active only the overlay and retries are dropped; the shade
        // block stays as it was and no time is ticked.
        if (GalleryDeleteGate.isActive) {
            overlayHelper.hide()
            pullRetryJob?.cancel()
            checkAndLimitVolume()
            return
        }

        // System lock screen is up — drop chrome, don't count minutes.
        if (DeviceLockGate.shouldYieldToSystemLock(this)) {
            yieldForDeviceLock("enforce")
            return
        }

        // Missing usage access only logs, at most once per 15 s; enforcement goes on with whatever
        // getForegroundPackage returns.
        if (!hasUsagePermission()) {
            val now = System.currentTimeMillis()
            if (now - lastPermWarnMs > 15_000L) {
                lastPermWarnMs = now
                Log.w("LapseKontroll", "WARN monitoring_no_usage_stats | using tasks/a11y/AppPresence fallback")
            }
        }

        val fgPkg = restrictionManager.getForegroundPackage()
        val ourUiVisible = AppPresence.isInForeground()
        // A null foreground package does not count as foreign.
        val foreignFg = fgPkg != null && fgPkg != packageName
        val ourActivityUp = AppPresence.isActivityStarted()
        val ourUiVisibleOrActivity = ourUiVisible
        val timeRestricted = restrictionManager.isTimeRestricted(profileId)

        val awayMs = AppPresence.millisSinceLeftForeground()
        val armedLaunchGrace = AppPresence.hasAllowedLaunchGrace()
        val session = AppPresence.sessionPackage()
        val flLiveEdge = restrictionManager.refreshFamilyLinkLockGate()
        val fgClass = ForegroundTracker.currentClass()
        val screenTimeFgLive = fgPkg != null && restrictionManager.isScreenTimeLimitUi(fgPkg, fgClass)
        if (screenTimeFgLive && fgPkg != null) {
            ScreenTimeUiGate.noteLiveFamilyLink(fgPkg, fgClass ?: "fg")
        }
        // Either a limit UI in front or a true result from refreshFamilyLinkLockGate makes the
        // whole pass yield.
        val shouldYieldScreenTime =
            screenTimeFgLive ||
                flLiveEdge
        if (shouldYieldScreenTime) {
            // Screen Time / Family Link UI is live: drop all chrome and stop counting.
            overlayHelper.hide()
            statusBarBlock.setEnabled(false)
            pullRetryJob?.cancel()
            escalateBringMs = 0L
            cancelFullscreenNudge()
            // 90 s of overlay suppression, which outlasts this pass, so the overlay stays away for
            // a while after the limit UI leaves.
            suppressOverlayUntilMs = System.currentTimeMillis() + 90_000L
            MainActivity.yieldFullyForScreenTime()
            val nowAllow = System.currentTimeMillis()
            if (nowAllow - lastScreenTimeAllowLogMs > 2_000L) {
                lastScreenTimeAllowLogMs = nowAllow
                AppLog.event(
                    "screen_time_ui_allow",
                    "pkg=$fgPkg flTasks=$flLiveEdge gate=${ScreenTimeUiGate.lastDetail()}",
                )
            }
            // Ticks with the counting flag false, so this time is not counted.
            LocalPlayTimeTracker.onKidSessionTick(this, profileId, false)
            checkAndLimitVolume()
            return
        }
        // The gate is set but no live limit UI was seen this pass; a time restriction skips this
        // branch so the pull logic below still runs.
        if (ScreenTimeUiGate.shouldYieldToFamilyLink() && !timeRestricted) {
            // Treated as unlocked when our UI is up, when a package whose name contains "launcher"
            // or ends with ".home" is in front, or when onNoLiveFamilyLink returns true.
            val postUnlockHome = ourUiVisible || fgPkg == packageName
            val postUnlockOtherHome =
                fgPkg != null &&
                    fgPkg != packageName &&
                    (fgPkg.contains("launcher", true) || fgPkg.endsWith(".home", true))
            if (!postUnlockHome && !postUnlockOtherHome && !ScreenTimeUiGate.onNoLiveFamilyLink()) {
                // Family Link may still come back: keep our chrome down for a short while.
                overlayHelper.hide()
                statusBarBlock.setEnabled(false)
                pullRetryJob?.cancel()
                escalateBringMs = 0L
                cancelFullscreenNudge()
                // Only 5 s of overlay suppression here, against 90 s for a live limit UI.
                suppressOverlayUntilMs = System.currentTimeMillis() + 5_000L
                if (ScreenTimeUiGate.shouldActivelyYield()) {
                    MainActivity.yieldFullyForScreenTime()
                }
                LocalPlayTimeTracker.onKidSessionTick(this, profileId, false)
                checkAndLimitVolume()
                return
            }
            // The reason names the first matching evidence; "fl_absent" means only
            // onNoLiveFamilyLink returned true.
            val why = when {
                postUnlockHome -> "post_unlock_home"
                postUnlockOtherHome -> "post_unlock_other_home"
                else -> "fl_absent"
            }
            AppLog.event(
                "screen_time_unlock",
                "reason=$why pkg=$fgPkg ${ScreenTimeUiGate.lastDetail()}",
            )
            // Supervision is gone: clear the yield and reclaim now.
            ScreenTimeUiGate.noteSupervisionGone(true)
            reclaimNow(why)
            LocalPlayTimeTracker.onKidSessionTick(this, profileId, false)
            checkAndLimitVolume()
            return
        }
        // Reclaim pending or still settling after unlock: do not count into the allowance.
        if (ScreenTimeUiGate.isReclaimPending() ||
            (!ourUiVisibleOrActivity && ScreenTimeUiGate.inPostUnlockSettle())
        ) {
            // Reclaims instead of pulling; reclaimNow's own 280 ms throttle keeps repeated passes
            // from relaunching too often.
            reclaimNow("enforce")
            LocalPlayTimeTracker.onKidSessionTick(this, profileId, false)
            checkAndLimitVolume()
            return
        }

        if (ourUiVisibleOrActivity && ScreenTimeUiGate.isReclaimPending()) {
            ScreenTimeUiGate.noteReclaimSucceeded()
        }

        // Time counts while our UI is up or a foreign app that is neither an escape surface,
        // limit UI nor blocked is in front.
        val adminLike = isAdmin || isExitAllowed
        // A foreign app in front counts as kid time unless it is an escape surface, a limit UI or
        // blocked for this profile; an allowed game counts, a blocked one does not.
        val kidApp = !ourUiVisible &&
            foreignFg &&
            fgPkg != null &&
            !restrictionManager.isEscapeSurface(fgPkg) &&
            !restrictionManager.isScreenTimeLimitUi(fgPkg) &&
            !restrictionManager.isPackageBlocked(profileId, fgPkg)
        LocalPlayTimeTracker.onKidSessionTick(
            this,
            profileId,
            !adminLike && isMonitoringEnabled && (ourUiVisible || kidApp),
        )

        // Shade blocking follows overlay permission on each pass and comes back on here after the
        // yield paths above have disabled it.
        statusBarBlock.setEnabled(hasOverlayPermission())
        if (!hasOverlayPermission()) {
            // Dead-stop flag: pull-back works, but statusbar swipe does not.
            val now = System.currentTimeMillis()
            if (now - lastPermWarnMs > 15_000L) {
                lastPermWarnMs = now
                Log.w("LapseKontroll", "WARN monitoring_no_overlay | pull_back ok, statusbar swipe NOT blocked")
            }
        } else {
            // Collapsing on every pass with permission closes a shade opened since the last poll.
            statusBarBlock.collapsePanels()
        }

        // Only warns; enforcement continues either way.
        if (!isDefaultHome()) {
            val now = System.currentTimeMillis()
            if (now - lastHomeWarnMs > 20_000L) {
                lastHomeWarnMs = now
                // Dead-stop flag: HOME opens the chooser / other launcher.
                Log.w(
                    "LapseKontroll",
                    "WARN default_home_missing | HOME opens chooser/other launcher \u2014 set Lapse Kontroll as default HOME",
                )
            }
        }

        // A foreign package that RestrictionManager marks as an escape surface.
        val escape =
            fgPkg != null &&
                fgPkg != packageName &&
                restrictionManager.isEscapeSurface(fgPkg)
        // System UI (notification shade) in front.
        val shadeOnlyFlicker = fgPkg != null && fgPkg.contains("systemui", true)
        // A real destination (resolver/launcher/android) is a hard escape — pull back without grace.
        // The shade is excluded (not a destination, just chrome).
        val hardEscape =
            escape &&
                fgPkg != null &&
                !shadeOnlyFlicker &&
                (
                    fgPkg == "android" ||
                        fgPkg.contains("intentresolver", true) ||
                        fgPkg.contains("launcher", true) ||
                        fgPkg.contains("resolver", true)
                )
        // Suppression applies only while its window is open and the foreground is not an escape,
        // or is the shade, or our UI is up; a real escape overrides the window.
        val suppressOverlay =
            System.currentTimeMillis() < suppressOverlayUntilMs &&
                (!escape || shadeOnlyFlicker || ourUiVisibleOrActivity)

        // An allowed update installer in front is not pulled back.
        val updateFgGrace = AppUpdateInstallGate.allowsPackage(fgPkg)
        // Our activity is gone and we have been away for a moment.
        val graceBypass =
            !ourActivityUp &&
                awayMs >= 80L
        // Foreground still reported as ours (or unknown) after our UI left.
        val ownFg = fgPkg == null || fgPkg.isBlank() || fgPkg == packageName
        // Example: activity not started, away 100 ms, foreground still reported as our own
        // package, no launch grace armed: true, and shouldPull below pulls back.
        val staleOwnGraceless =
            graceBypass &&
                ownFg &&
                !armedLaunchGrace
        // No pull-back right after a bring-to-front.
        val pullSuppressed = System.currentTimeMillis() < suppressPullUntilMs
        // Shade opened while our activity is up or only just left.
        val shadeFlicker = shadeOnlyFlicker && (ourActivityUp || awayMs < 800L)

        // While the session package or its companions are up, pen chrome and settings
        // over it are not escapes.
        val sessionLive = session != null && fgPkg == session
        // Packages RestrictionManager reports as visible, used to find the session app below the
        // top of the stack.
        val visiblePkgs = restrictionManager.visiblePackageNames()
        val sessionTopVisible =
            restrictionManager.isSessionTopVisible(session)
        val sessionInStack = session != null && visiblePkgs.any { it == session }
        // Pen or stylus chrome is detected by lowercase substring match on any visible package
        // name.
        val pencilChromeUp = visiblePkgs.any { p ->
            val lower = p.lowercase()
            lower.contains("penservice") || lower.contains("lenovo.pen") || lower.contains("stylus")
        }
        // Holds only when the session is in the stack, pen chrome is visible, the shade is not in
        // front, and a transient overlay or a settings package is in front.
        val holdPenChrome =
            sessionInStack &&
                pencilChromeUp &&
                !(fgPkg != null && fgPkg.contains("systemui", true)) &&
                (
                    AppPresence.isTransientOverlay(fgPkg) ||
                        (fgPkg != null && fgPkg.contains("settings", true))
                    )
        // Any one of these keeps the allowed session: AppPresence's own yield rule, the session
        // app in front, pen chrome, the session top-visible, or a session companion in front while
        // the session is in the stack.
        val sessionHold =
            AppPresence.shouldYieldForAllowedApp(
                fgPkg,
                packageName,
                awayMs,
                escape,
                sessionTopVisible,
            ) ||
                sessionLive ||
                holdPenChrome ||
                (session != null && sessionTopVisible) ||
                (
                    session != null &&
                        sessionInStack &&
                        AppPresence.isSessionCompanion(fgPkg)
                    )
        // Our app stably back on top and the session app gone — end the allowed session.
        if (
            ourUiVisibleOrActivity &&
            session != null &&
            AppPresence.isStablyInForeground(1_500L) &&
            (!armedLaunchGrace || AppPresence.hadSeenAllowedApp()) &&
            !sessionTopVisible &&
            !sessionInStack
        ) {
            // Needs our UI stably up for 1.5 s and the session app neither top-visible nor in the
            // visible stack; with a launch grace armed it also needs the allowed app to have been
            // seen, so an armed launch is not ended before the app appears.
            AppPresence.endAllowedSession("back_on_kaspar")
        }

        // The first matching branch decides, so order matters: a time restriction with our UI away
        // beats an allowed session, an allowed session beats everything below, updateFgGrace is
        // checked before escape so an allowed installer is not pulled, and anything left falls to
        // isPackageBlocked.
        val shouldPull =
            when {
            // Time ran out — pull unconditionally.
            timeRestricted && !ourUiVisible -> {
                AppPresence.endAllowedSession("time_restricted")
                true
            }
            // Allowed app session: no overlay, no pull loop.
            sessionHold -> {
                // Besides dropping overlay, retries and nudge, this calls
                // MainActivity.stopLockTaskForAllowedApp before returning no pull.
                if (overlayHelper.isShowing()) overlayHelper.hide()
                pullRetryJob?.cancel()
                escalateBringMs = 0L
                cancelFullscreenNudge()
                MainActivity.stopLockTaskForAllowedApp()
                false
            }
            ourUiVisible -> {
                if (shadeOnlyFlicker) statusBarBlock.collapsePanels()
                if (overlayHelper.isShowing()) overlayHelper.hide()
                pullRetryJob?.cancel()
                escalateBringMs = 0L
                cancelFullscreenNudge()
                false
            }
            // Shade flicker, our activity still up, or just brought to front: no pull.
            shadeFlicker || (ourActivityUp && !foreignFg) || pullSuppressed -> {
                if (shadeOnlyFlicker) statusBarBlock.collapsePanels()
                if (overlayHelper.isShowing() && (ourActivityUp || ourUiVisible)) {
                    overlayHelper.hide()
                }
                false
            }
            // Our activity is still up and the escape is under 400 ms old: at awayMs 300 there is
            // no pull, while at 450 it falls through to escape and pulls.
            ourActivityUp && escape && awayMs < 400L -> {
                if (shadeOnlyFlicker) statusBarBlock.collapsePanels()
                if (overlayHelper.isShowing() && (ourActivityUp || ourUiVisible)) {
                    overlayHelper.hide()
                }
                false
            }
            updateFgGrace -> false
            escape -> true
            staleOwnGraceless -> true
            // Unknown foreground: pull only after 600 ms away and with no launch grace, so 500 ms
            // away does not pull and 700 ms does.
            fgPkg.isNullOrBlank() -> awayMs >= 600L && !armedLaunchGrace
            timeRestricted -> true
            else -> restrictionManager.isPackageBlocked(profileId, fgPkg)
        }

        // Pulling away from something other than the session app ends the session,
        // unless it is only shade, a transient overlay or a session companion.
        if (shouldPull && session != null && fgPkg != session) {
            val flicker = shadeOnlyFlicker ||
                AppPresence.isTransientOverlay(fgPkg) ||
                AppPresence.isSessionCompanion(fgPkg)
            if (!flicker) {
                AppPresence.endAllowedSession("pull_from=$fgPkg")
            }
        }

        if (shouldPull) {
            val now = System.currentTimeMillis()
            // The log is throttled to 250 ms; the line itself calls isEscapeSurface,
            // hasOverlayPermission and isDefaultHome again.
            if (now - lastPullLogMs > 250L) {
                lastPullLogMs = now
                Log.i(
                    "LapseKontroll",
                    "EVENT pull_back | pkg=$fgPkg awayMs=$awayMs session=$session top=$sessionTopVisible escape=${fgPkg?.let { restrictionManager.isEscapeSurface(it) }} hard=$hardEscape overlay=${hasOverlayPermission()} defaultHome=${isDefaultHome()}",
                )
            }

            // Stamped once per escalation; later hard escapes keep the first time until a reset.
            if (hardEscape && escalateBringMs == 0L) {
                escalateBringMs = System.currentTimeMillis()
            }
            // Clear the task on a hard escape, or when a non-shade escape lasts longer than 400 ms.
            val allowEscalate = hardEscape ||
                (
                    escalateBringMs > 0L &&
                        !shadeOnlyFlicker &&
                        (System.currentTimeMillis() - escalateBringMs) > 400L
                    )
            // Post-unlock settle: never rebuild the task and show no overlay.
            val postUnlockSettle = ScreenTimeUiGate.inPostUnlockSettle()
            // Task clearing is also blocked during post-unlock settle and while our activity is
            // up; a hard escape with our activity gone clears the task on the first bring.
            bringToFront(
                forceClearTask = allowEscalate && !postUnlockSettle && !ourActivityUp,
                forReclaim = false,
            )
            if (shadeOnlyFlicker) {
                statusBarBlock.collapsePanels()
            }
            // The overlay needs permission, no suppression or settle, our UI and activity both
            // gone, at least 350 ms away, and an escape or another app in front.
            val shouldShowOverlay =
                hasOverlayPermission() &&
                    !suppressOverlay &&
                    !postUnlockSettle &&
                    !ourUiVisible &&
                    !ourActivityUp &&
                    awayMs >= 350L &&
                    (escape || (fgPkg != null && fgPkg != packageName))
            if (shouldShowOverlay) {
                // Precedence: the time-restriction text (a fixed fallback when none is set), then
                // the go-back text for non-shade escapes, else the blocked-app text; && binds
                // tighter than ||, so the middle case reads hardEscape || (escape &&
                // !shadeOnlyFlicker).
                val msg =
                    when {
                        timeRestricted -> restrictionManager.getTimeBlockMessage(profileId)
                            ?: "Aeg on läbi"
                        hardEscape || escape && !shadeOnlyFlicker -> "Mine tagasi Lapse Kontrolli"
                        else -> "See äpp on keelatud"
                    }
                // Hard breakout = solid overlay; shade flicker = no overlay.
                val fullscreen = hardEscape || (escape && !shadeOnlyFlicker)
                // Shade flicker alone gives fullscreen false with shadeOnlyFlicker true, so
                // nothing is shown; an ordinary blocked app gets a non-fullscreen overlay.
                if (fullscreen || !shadeOnlyFlicker) {
                    overlayHelper.show(msg, fullscreen)
                }
            }

            if (pullRetryJob?.isActive != true) {
                // Retry until we own the foreground.
                pullRetryJob = serviceScope.launch {
                    // Eight attempts waiting 200 + attempt×120 ms, from 200 to 1 040 ms and 4 960
                    // ms in total; each attempt re-reads the foreground and re-checks the keyguard
                    // and supervision before acting.
                    repeat(8) { attempt ->
                        delay(200L + attempt * 120L)
                        val fg = restrictionManager.getForegroundPackage()
                        if (DeviceLockGate.shouldYieldToSystemLock(this@MonitoringService)) {
                            yieldForDeviceLock("retry")
                            return@launch
                        }
                        // Screen Time / Family Link UI took over: stop pulling and yield fully.
                        val screenTimeLive =
                            ScreenTimeUiGate.shouldActivelyYield() ||
                                (fg != null && restrictionManager.isScreenTimeLimitUi(fg)) ||
                                restrictionManager.refreshFamilyLinkLockGate()
                        if (screenTimeLive) {
                            if (fg != null && restrictionManager.isScreenTimeLimitUi(fg)) {
                                ScreenTimeUiGate.noteLiveFamilyLink(fg)
                            }
                            overlayHelper.hide()
                            statusBarBlock.setEnabled(false)
                            escalateBringMs = 0L
                            cancelFullscreenNudge()
                            MainActivity.yieldFullyForScreenTime()
                            AppLog.event(
                                "screen_time_ui_allow",
                                "pkg=$fg during_retry",
                            )
                            return@launch
                        }
                        // Gate set but no active yield: it is cleared so later checks do not treat
                        // supervision as still present.
                        if (ScreenTimeUiGate.shouldYieldToFamilyLink() && !ScreenTimeUiGate.shouldActivelyYield()) {
                            ScreenTimeUiGate.noteSupervisionGone(true)
                        }
                        val stillEscape = fg != null &&
                            fg != packageName &&
                            restrictionManager.isEscapeSurface(fg)
                        // Same hard-escape test as in enforceNow, run on the freshly read
                        // foreground.
                        val uiDestination = stillEscape && fg != null && !fg.contains("systemui", true) &&
                            (fg == "android" || fg.contains("intentresolver", true) ||
                                fg.contains("launcher", true) || fg.contains("resolver", true))
                        // Our UI or activity is back and the foreground is not a resolver or
                        // launcher destination, so the loop ends.
                        if ((AppPresence.isInForeground() || AppPresence.isActivityStarted()) && !uiDestination) {
                            // We are back in front.
                            overlayHelper.hide()
                            escalateBringMs = 0L
                            cancelFullscreenNudge()
                            ScreenTimeUiGate.noteReclaimSucceeded()
                            return@launch
                        }
                        if (fg != null && fg.contains("systemui", true)) {
                            // Shade in front: collapse it and bring us forward without clearing the task.
                            statusBarBlock.collapsePanels()
                            bringToFront(forceClearTask = false, forReclaim = false)
                            return@repeat
                        }
                        // Even attempts (0, 2, 4, 6) clear the task, as does any UI destination;
                        // odd attempts only reorder.
                        bringToFront(
                            forceClearTask = uiDestination || attempt % 2 == 0,
                            forReclaim = false,
                        )
                        // Some launchers ignore activity starts — try a full-screen intent too.
                        if (attempt >= 2 && uiDestination) {
                            // From the third attempt on, a UI destination also gets the
                            // full-screen nudge, which has its own 2 s throttle.
                            nudgeViaFullscreenIntent()
                        }
                    }
                }
            }
        } else {
            // Do not show the block overlay over our own UI.
            if (ourUiVisible || ourActivityUp) {
                overlayHelper.hide()
                pullRetryJob?.cancel()
                escalateBringMs = 0L
                cancelFullscreenNudge()
            }
        }

        checkAndLimitVolume()
    }

    /**
     * Relaunches our UI: gated by screen, keyguard and supervision, throttled to once per 280 ms,
     * then moves our task to front and starts MainActivity; non-reclaim calls also start our HOME
     * and launcher entries, and forceClearTask adds FLAG_ACTIVITY_CLEAR_TASK only when forReclaim
     * is false.
     */
    private fun bringToFront(forceClearTask: Boolean = false, forReclaim: Boolean = false) {
        if (DeviceLockGate.isScreenOff(this)) {
            yieldForDeviceLock("bring")
            return
        }
        // Obey the keyguard, except for a reclaim, which brings us forward deliberately.
        if (!forReclaim && DeviceLockGate.shouldYieldToSystemLock(this)) {
            yieldForDeviceLock("bring")
            return
        }
        // Throttle relaunches.
        val now = System.currentTimeMillis()
        val minGap = 280L
        // Calls at t=0 and t=200 ms: the second is dropped; one at t=300 passes.
        if (now - lastBringMs < minGap) return
        lastBringMs = now
        // Set before the supervision checks, so even a call that ends up yielding holds off
        // enforceNow's pull for 750 ms.
        suppressPullUntilMs = now + 750L

        // Screen Time / Family Link UI up: yield instead of bringing ourselves forward.
        if (!forReclaim && (ScreenTimeUiGate.shouldActivelyYield() || restrictionManager.refreshFamilyLinkLockGate())) {
            overlayHelper.hide()
            statusBarBlock.setEnabled(false)
            cancelFullscreenNudge()
            MainActivity.yieldFullyForScreenTime()
            return
        }
        // For reclaim: live Family Link lock wins.
        if (forReclaim && restrictionManager.refreshFamilyLinkLockGate()) {
            return
        }

        try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            // getRunningTasks is deprecated and on current API levels returns only the caller's
            // own tasks, which is all this search needs; moveTaskToFront throws without
            // REORDER_TASKS, and that is caught and logged.
            val task = am.getRunningTasks(16)?.firstOrNull { task ->
                task.topActivity?.packageName == packageName
            }
            if (task != null) {
                // MOVE_TASK_WITH_HOME places the home stack behind our task.
                am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME)
            }
        } catch (e: Exception) {
            Log.d("LapseKontroll", "moveTaskToFront: ${e.message}")
        }

        try {
            // SINGLE_TOP together with CLEAR_TOP reuses an existing MainActivity instead of
            // stacking a new one.
            val launchFlags =
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION or
                    Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            val launchIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(launchFlags)
                // Escalation: rebuild the task.
                if (forceClearTask && !forReclaim) {
                    // CLEAR_TASK takes effect only with NEW_TASK, which launchFlags always
                    // carries; it removes the task's activities before a fresh MainActivity
                    // starts.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
            startActivity(launchIntent)
        } catch (e: Exception) {
            Log.w("LapseKontroll", "bringToFront failed: ${e.message}")
        }

        if (forReclaim) {
            // Reclaim: the single activity start is enough.
            return
        }

        // Also start our HOME entry.
        try {
            // setPackage restricts resolution to our package's HOME activity; if none resolves,
            // the start throws and is ignored.
            val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                setPackage(packageName)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
                    )
                if (forceClearTask && !forReclaim) {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
            startActivity(homeIntent)
        } catch (_: Exception) { }

        try {
            // And our launcher entry point.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    )
                if (forceClearTask && !forReclaim) {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                }
            }
            if (launchIntent != null) startActivity(launchIntent)
        } catch (_: Exception) { }
    }

    /**
     * Retry fallback: posts a full-screen-intent notification that opens our UI and
     * also sends its PendingIntent directly.
     */
    private fun nudgeViaFullscreenIntent() {
        // The yield checks run before the throttle stamp, so a skipped nudge does not use up the 2
        // s window.
        if (DeviceLockGate.shouldYieldToSystemLock(this) ||
            ScreenTimeUiGate.shouldActivelyYield() ||
            restrictionManager.refreshFamilyLinkLockGate()
        ) {
            return
        }
        val now = System.currentTimeMillis()
        if (now - lastFullscreenNudgeMs < 2_000L) return
        // Never nudge when our app is already in foreground.
        if (AppPresence.isInForeground()) return
        lastFullscreenNudgeMs = now
        try {
            // This intent always carries CLEAR_TASK, so the nudge rebuilds our task.
            val launch = Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NO_ANIMATION,
            )
            // The request code equals the notification id; FLAG_IMMUTABLE is required for
            // PendingIntents from API 31, and UPDATE_CURRENT refreshes an existing one.
            val pi = PendingIntent.getActivity(
                this,
                FULLSCREEN_NOTIF_ID,
                launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Posted on the high-importance pull channel; while the device is in use the system
            // may show a full-screen intent only as a heads-up notification.
            val notification = NotificationCompat.Builder(this, "monitoring_pull_channel")
                .setContentTitle("Lapse Kontroll")
                .setContentText("Mine tagasi")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pi, true)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setOngoing(false)
                .build()
            val nm = getSystemService(NotificationManager::class.java)
            // Same id that cancelFullscreenNudge removes when pulling stops.
            nm?.notify(FULLSCREEN_NOTIF_ID, notification)
            // Also fire the PendingIntent directly.
            pi.send()
            Log.i("LapseKontroll", "EVENT pull_back_fullscreen_nudge | ok")
        } catch (e: Exception) {
            Log.w("LapseKontroll", "fullscreen nudge failed: ${e.message}")
        }
    }

    private fun cancelFullscreenNudge() {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm?.cancel(FULLSCREEN_NOTIF_ID)
        } catch (_: Exception) { }
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // Creating a channel that already exists does not change its importance, so edits here
            // leave installed channels as they are; low importance keeps the ongoing service
            // notification quiet.
            nm?.createNotificationChannel(
                NotificationChannel(
                    "monitoring_channel",
                    "Lapse Kaitse",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
            // Separate high-importance channel for the pull-back nudge; bypasses DND.
            nm?.createNotificationChannel(
                NotificationChannel(
                    "monitoring_pull_channel",
                    "Tagasitõmme",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    // These settings apply when the channel is first created; after that they are
                    // up to the user.
                    setBypassDnd(true)
                    lockscreenVisibility = Notification.VISIBILITY_SECRET
                },
            )
        }
    }

    private fun createNotification(): Notification {
        // State is read when the notification is built, and it is rebuilt on each onStartCommand,
        // so the text reflects monitoring state as of the last start.
        val isEnforcing = restrictionManager.isMonitoringEnabled()
        return NotificationCompat.Builder(this, "monitoring_channel")
            .setContentTitle(
                if (isEnforcing) "Lapse kontroll on AKTIIVNE" else "Lapse kontroll on PAUSIL"
            )
            .setContentText(
                if (isEnforcing) "Hoiame seadet turvalisena." else "Jälgimine on adminis välja lülitatud."
            )
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only while it still points here, so a newer instance is not erased.
        if (instance === this) instance = null
        overlayHelper.hide()
        statusBarBlock.setEnabled(false)
        pullRetryJob?.cancel()
        bootReclaimJob?.cancel()
        // unregisterReceiver throws if the earlier registration failed; that is ignored.
        try { unregisterReceiver(volumeReceiver) } catch (_: Exception) {}
        try { unregisterReceiver(lockReceiver) } catch (_: Exception) {}
        volumeObserver?.let { contentResolver.unregisterContentObserver(it) }
        // Cancels every coroutine started in serviceScope, including loops still waiting in delay.
        serviceJob.cancel()
        Log.w("LapseKontroll", "EVENT monitoring_service | destroyed")
        // Unlike onTaskRemoved, the restart here is unconditional: a direct start plus a 1.2 s
        // watchdog alarm.
        restartSelf()
        scheduleWatchdogRestart(1_200L)
    }

    companion object {
        /**
         * Volatile so reads from other threads see the latest assignment from onCreate,
         * onStartCommand or onDestroy.
         */
        @Volatile
        private var instance: MonitoringService? = null

        /**
         * Request code of the watchdog PendingIntent; keeping it fixed makes later schedules
         * replace earlier ones.
         */
        private const val WATCHDOG_REQ = 44021
        /**
         * Serves as both the full-screen notification id and its PendingIntent request code.
         */
        private const val FULLSCREEN_NOTIF_ID = 42
        private const val EXTRA_PULL_NOW = "pull_now"
        private const val EXTRA_BOOT_RECLAIM = "boot_reclaim"

        /**
         * True while an instance has been created and not destroyed; the system's own service
         * state is not consulted.
         */
        fun isRunning(): Boolean = instance != null

        fun startAfterBoot(context: Context) {
            // The keyguard may still be up at boot: only request an immediate pull when unlocked.
            val unlocked = !DeviceLockGate.shouldYieldToSystemLock(context)
            val intent = Intent(context, MonitoringService::class.java).apply {
                putExtra(EXTRA_BOOT_RECLAIM, true)
                // onStartCommand tests EXTRA_BOOT_RECLAIM first, so with it set only boot reclaim
                // runs on delivery, whatever this extra holds.
                putExtra(EXTRA_PULL_NOW, unlocked)
            }
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
                Log.i("LapseKontroll", "EVENT monitoring_service | boot_start unlocked=$unlocked")
            } catch (e: Exception) {
                Log.w("LapseKontroll", "startAfterBoot failed: ${e.message}")
                // Fallback: with no instance, ensureRunning issues its own start; with one, it
                // runs enforce or reclaim.
                ensureRunning(context)
            }
            // Arms boot reclaim directly when an instance already exists; scheduleBootReclaim
            // ignores the call while a loop is active.
            instance?.scheduleBootReclaim("receiver")
        }

        /** Opens the kid UI once the device is unlocked and arms the boot reclaim. */
        fun openKidUiIfUnlocked(context: Context) {
            // Gates in order: setup done, not admin, exit not allowed, no keyguard, no active
            // supervision yield, our UI not already in front.
            val prefs = context.getSharedPreferences("restriction_prefs", MODE_PRIVATE)
            if (!prefs.getBoolean("is_setup_complete", false)) return
            if (prefs.getBoolean("is_admin_active", false)) return
            if (AppExitGate.isExitAllowed(prefs)) return
            if (DeviceLockGate.shouldYieldToSystemLock(context)) {
                AppLog.event("boot_wait_unlock", "keyguard_or_off")
                return
            }
            if (ScreenTimeUiGate.shouldActivelyYield() || AppPresence.isInForeground()) return
            try {
                val intent = Intent(context, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
                    )
                }
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
                context.startActivity(intent)
                AppLog.event("boot_open_ui", "ok")
            } catch (e: Exception) {
                Log.w("LapseKontroll", "openKidUiIfUnlocked: ${e.message}")
            }
            // Armed even when the start failed, so the boot loop can still retry through
            // reclaimNow.
            instance?.scheduleBootReclaim("open_ui")
        }

        /** Dismiss overlay without waiting for the next poll (our UI explicitly launched). */
        fun hideBlockOverlayNow() {
            // Does nothing when no service instance exists.
            instance?.run {
                val was = overlayHelper.isShowing()
                overlayHelper.hide()
                pullRetryJob?.cancel()
                escalateBringMs = 0L
                // 1.2 s of overlay suppression keeps the next poll from putting the overlay back
                // while our UI resumes.
                suppressOverlayUntilMs = System.currentTimeMillis() + 1_200L
                if (was) {
                    Log.i("LapseKontroll", "EVENT overlay_hide | reason=own_app_resumed")
                }
            }
        }

        /**
         * Yield straight to Screen Time — no overlay, no shade blocking, no pull retries.
         */
        fun yieldToScreenTimeUi() {
            // Returns at once unless the gate is set.
            if (!ScreenTimeUiGate.shouldYieldToFamilyLink()) return
            instance?.run {
                overlayHelper.hide()
                statusBarBlock.setEnabled(false)
                pullRetryJob?.cancel()
                escalateBringMs = 0L
                cancelFullscreenNudge()
                // No overlay may pop while supervision is up.
                suppressOverlayUntilMs = System.currentTimeMillis() + 90_000L
                val now = System.currentTimeMillis()
                // 1.5 s log throttle, sharing lastScreenTimeAllowLogMs with enforceNow.
                if (now - lastScreenTimeAllowLogMs > 1_500L) {
                    lastScreenTimeAllowLogMs = now
                    Log.i("LapseKontroll", "EVENT yield_instant | ${ScreenTimeUiGate.lastDetail()}")
                }
            }
            // Runs even when no service instance exists.
            if (ScreenTimeUiGate.shouldActivelyYield()) {
                MainActivity.yieldFullyForScreenTime()
            }
        }

        /**
         * Screen Time unlocked: mark supervision gone and reclaim, starting the service if needed.
         */
        fun reclaimAfterScreenTimeUnlock(
            context: Context,
            reason: String = "unlock",
        ) {
            // The gate is cleared before reclaiming; reclaimNow still stops on the keyguard, an
            // active yield or a true lock-gate refresh.
            ScreenTimeUiGate.noteSupervisionGone(true)
            instance?.reclaimNow(reason)
                ?: run {
                    // Service starts are asynchronous, so instance may still be null here and the
                    // second reclaimNow may do nothing; the started service then acts on its own
                    // pull_now extra.
                    ensureRunning(context)
                    instance?.reclaimNow(reason)
                }
        }

        /** Parent granted more time: note the grant and reclaim now. */
        fun reclaimAfterTimeGrant(context: Context, reason: String = "time_grant") {
            // Records the grant, then reclaims the same way as reclaimAfterScreenTimeUnlock.
            ScreenTimeUiGate.noteTimeGranted(reason)
            instance?.reclaimNow(reason)
                ?: run {
                    ensureRunning(context)
                    instance?.reclaimNow(reason)
                }
        }

        /** Collapse the status bar panels unless the screen is off or Family Link is up. */
        fun collapseStatusBarNow() {
            instance?.run {
                // return leaves collapseStatusBarNow from inside the inline run block.
                if (DeviceLockGate.isScreenOff(this)) return
                if (ScreenTimeUiGate.shouldYieldToFamilyLink()) return
                statusBarBlock.collapsePanels()
            }
        }

        fun pullBackIfNeeded() {
            // The keyguard check needs an instance; without one, only the active-yield branch
            // below can do anything.
            if (instance?.let { DeviceLockGate.shouldYieldToSystemLock(it) } == true) {
                instance?.yieldForDeviceLock("pull")
                return
            }
            if (ScreenTimeUiGate.shouldActivelyYield()) {
                // Live Screen Time UI is on top — do not pull.
                yieldToScreenTimeUi()
                return
            }
            instance?.run {
                // Gate still set but Family Link is no longer live: reclaim.
                if (ScreenTimeUiGate.shouldYieldToFamilyLink() && !ScreenTimeUiGate.shouldActivelyYield()) {
                    // this is the service, passed in as the Context.
                    reclaimAfterScreenTimeUnlock(this, "pull_fl_absent")
                    return
                }
                // Otherwise a pending reclaim takes priority over a normal enforcement pass.
                if (ScreenTimeUiGate.isReclaimPending()) reclaimNow("pull")
                else enforceNow()
            }
        }

        fun ensureRunning(context: Context) {
            // Already running: re-evaluate in place instead of starting, with the keyguard checked
            // first.
            instance?.let {
                if (DeviceLockGate.shouldYieldToSystemLock(it)) {
                    instance?.yieldForDeviceLock("ensure")
                    return
                }
                if (ScreenTimeUiGate.shouldActivelyYield()) {
                    yieldToScreenTimeUi()
                    return
                }
                // Reclaim only when the Family Link gate is set or a reclaim is pending.
                if (ScreenTimeUiGate.shouldYieldToFamilyLink() || ScreenTimeUiGate.isReclaimPending()) {
                    instance?.reclaimNow("ensure")
                } else {
                    instance?.enforceNow()
                }
            } ?: run {
                // Not running: start it, pulling immediately only when nothing needs to be yielded to.
                val pullNow =
                    !ScreenTimeUiGate.shouldActivelyYield() &&
                        !DeviceLockGate.shouldYieldToSystemLock(context)
                // A keyguard or active yield at start gives pull_now=false, so onStartCommand only
                // re-posts the notification on delivery.
                val intent = Intent(context, MonitoringService::class.java).apply {
                    putExtra(EXTRA_PULL_NOW, pullNow)
                }
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                    } else {
                        context.startService(intent)
                    }
                    Log.i("LapseKontroll", "EVENT monitoring_service | ensure_start pull=$pullNow")
                } catch (e: Exception) {
                    Log.w("LapseKontroll", "ensureRunning failed: ${e.message}")
                }
            }
        }
    }
}
