/*
 * Tracks one app-update state in a StateFlow and drives it from a check, through an optional APK
 * download, to the system installer. restorePending seeds the state from the stored pending update
 * without the network. The three check entry points all run runCheck, which decides under a mutex
 * and then acts after releasing it: either startInstall for an already staged APK, or applyUpdate
 * for a download. applyUpdate reuses a cached APK or downloads one, stages ReadyToInstall, and
 * hands off to startInstall. startInstall gates on install permission, repeated prompts and Family
 * Link before launching, and onInstallFinished settles the result. appContext and the applying
 * flag are shared across these calls.
 */
package com.alvitor.kontroll

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coordinates update checks and optional APK download+install.
 * Download is allowed for any session; the install permission settings are only opened for an admin session.
 */
object AppUpdateCoordinator {
    private const val TAG = "AppUpdate"

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and every launched check,
     * download and install-finish handler runs on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serialises runCheck's read-decide-fetch sequence so concurrent checks cannot interleave
     * state writes; downloads and installs happen after the lock is released.
     */
    private val mutex = Mutex()
    private val _state = MutableStateFlow<AppUpdateState>(AppUpdateState.Idle)
    val state: StateFlow<AppUpdateState> = _state.asStateFlow()

    /**
     * Blocks a second automatic applyUpdate while one is running; manual calls ignore this flag.
     */
    @Volatile
    private var applying: Boolean = false

    /**
     * Remembered from earlier calls so onInstallFinished, which receives no context, can still
     * clear the pending update and APKs; if no call has set it yet, that cleanup is skipped.
     */
    @Volatile
    private var appContext: Context? = null

    /** Restores the pending update state without network. */
    fun restorePending(context: Context) {
        appContext = context.applicationContext
        val updater = AppUpdateChecker(context.applicationContext)
        updater.sweepStaleUpdateFiles()
        val pending = updater.loadPendingUpdate() ?: return
        // A stored update that is no longer newer than the installed app is dropped together with
        // any downloaded APKs.
        if (!updater.isNewerThanInstalled(pending)) {
            updater.clearPendingUpdate()
            updater.deleteDownloadedApks()
            return
        }
        // A download, staged APK or running install already in progress is left untouched, so
        // restoring never overwrites live progress.
        when (_state.value) {
            is AppUpdateState.ReadyToInstall,
            is AppUpdateState.Installing,
            is AppUpdateState.Downloading -> Unit
            else -> {
                // A valid cached APK lets the state go straight to ReadyToInstall; otherwise the
                // update is only reported as Available.
                val cached = updater.cachedApkIfValid(pending)
                _state.value = if (cached != null) {
                    AppUpdateState.ReadyToInstall(pending, cached)
                } else {
                    AppUpdateState.Available(pending)
                }
            }
        }
    }

    /** Resume check; may skip the network when throttled, auto-applies when newer. */
    fun checkOnResume(context: Context, force: Boolean = false) {
        scope.launch {
            runCheck(
                context = context.applicationContext,
                force = force,
                trigger = AppUpdateChecker.CheckTrigger.RESUME,
                autoApply = true,
                surfaceErrors = false,
            )
        }
    }

    /** Periodic check — auto-download when newer. */
    fun checkPeriodic(context: Context, force: Boolean = false) {
        scope.launch {
            runCheck(
                context = context.applicationContext,
                force = force,
                trigger = AppUpdateChecker.CheckTrigger.PERIODIC,
                autoApply = true,
                surfaceErrors = false,
            )
        }
    }

    /** Admin foreground check — same available logic as the other checks + UI feedback. */
    fun checkAdmin(context: Context, force: Boolean = true) {
        // Only the admin check shows Checking and reports errors in the state; its force default
        // of true also bypasses throttling and in-flight skips.
        scope.launch {
            runCheck(
                context = context.applicationContext,
                force = force,
                trigger = AppUpdateChecker.CheckTrigger.ADMIN,
                autoApply = true,
                surfaceErrors = true,
            )
        }
    }

    /** Download APK (any session) and start the install. */
    fun downloadAndInstall(context: Context, manual: Boolean = true) {
        scope.launch {
            val ctx = context.applicationContext
            appContext = ctx
            // The update info comes from the current state when it carries one; Idle, Checking,
            // Downloading and UpToDate fall back to the stored pending update, and nothing happens
            // when that is missing too.
            val info = when (val s = _state.value) {
                is AppUpdateState.Available -> s.info
                is AppUpdateState.ReadyToInstall -> s.info
                is AppUpdateState.Installing -> s.info
                is AppUpdateState.Error -> s.info
                else -> AppUpdateChecker(ctx).loadPendingUpdate()
            } ?: return@launch
            // The manual flag decides whether the applying and in-flight guards in applyUpdate are
            // bypassed and whether startInstall may open permission settings.
            applyUpdate(ctx, info, manual)
        }
    }

    fun openReadyInstall(context: Context) {
        // Acts only on a staged APK and always counts as manual, so an admin session may be sent
        // to the install-permission settings.
        val ready = _state.value as? AppUpdateState.ReadyToInstall ?: return
        startInstall(context.applicationContext, ready.info, ready.apkFile, manual = true)
    }

    fun dismiss(context: Context) {
        val info = (_state.value as? AppUpdateState.Available)?.info
            ?: (_state.value as? AppUpdateState.Error)?.info
            ?: (_state.value as? AppUpdateState.ReadyToInstall)?.info
            ?: return
        // Forced updates cannot be dismissed.
        if (info.forceUpdate) return
        AppUpdateChecker(context.applicationContext).dismissForDay(info)
        // The dismissal is recorded for ReadyToInstall too, but only Available and Error are reset
        // to Idle, so a staged APK stays installable.
        if (_state.value is AppUpdateState.Available || _state.value is AppUpdateState.Error) {
            _state.value = AppUpdateState.Idle
        }
    }

    fun onInstallFinished(success: Boolean, message: String?) {
        scope.launch {
            if (success) {
                // Success clears the stored update and APKs, marks UpToDate and releases the
                // install gate.
                appContext?.let { ctx ->
                    val checker = AppUpdateChecker(ctx)
                    checker.clearPendingUpdate()
                    checker.deleteDownloadedApks()
                }
                _state.value = AppUpdateState.UpToDate
                AppUpdateInstallGate.clear()
                return@launch
            }
            // On failure the same APK is re-staged as ReadyToInstall for a retry; any other state
            // is left as it is.
            val info = (_state.value as? AppUpdateState.Installing)?.info
                ?: (_state.value as? AppUpdateState.ReadyToInstall)?.info
            val apk = (_state.value as? AppUpdateState.Installing)?.apkFile
                ?: (_state.value as? AppUpdateState.ReadyToInstall)?.apkFile
            if (info != null && apk != null) {
                _state.value = AppUpdateState.ReadyToInstall(info, apk)
            }
            val msg = message?.takeIf { it.isNotBlank() }
            if (msg != null) Log.w(TAG, "install finished with error: $msg")
        }
    }

    /** Whether the admin update action should be shown: pending update, or an error for a newer version. */
    fun showAdminUpdateBadge(checker: AppUpdateChecker): Boolean {
        val state = _state.value
        if (state is AppUpdateState.Available || state is AppUpdateState.Downloading) {
            return true
        }
        // A download, staged APK or running install also shows the action even when the stored
        // badge flag would not.
        if (state is AppUpdateState.Installing || state is AppUpdateState.ReadyToInstall) {
            return true
        }
        if (state is AppUpdateState.Error) {
            val info = state.info
            // An Error without info, or one for a version that is not newer, does not show the
            // action.
            return info != null && checker.isNewerThanInstalled(info)
        }
        return checker.hasPendingUpdateBadge()
    }

    private suspend fun runCheck(
        context: Context,
        force: Boolean,
        trigger: AppUpdateChecker.CheckTrigger,
        autoApply: Boolean,
        surfaceErrors: Boolean,
    ) {
        appContext = context.applicationContext
        val checker = AppUpdateChecker(context)
        // Without a configured update URL, only a check that surfaces errors reports it;
        // background checks return silently.
        if (!checker.isUpdateUrlConfigured()) {
            if (surfaceErrors) {
                _state.value = AppUpdateState.Error(context.getString(R.string.update_not_configured))
            }
            return
        }

        // Outcomes are recorded inside the lock and acted on after it, so a long download or
        // install never holds the mutex.
        var autoDownload: UpdateInfo? = null
        var readyInfo: Pair<UpdateInfo, File>? = null

        mutex.withLock {
            val current = _state.value
            if (!force && (current is AppUpdateState.Downloading || current is AppUpdateState.Installing)) {
                return@withLock
            }
            // An already staged APK that is still newer is reused without touching the network.
            if (!force && current is AppUpdateState.ReadyToInstall && checker.isNewerThanInstalled(current.info)) {
                readyInfo = current.info to current.apkFile
                return@withLock
            }
            // When throttled, the stored pending update stands in for a fetch, so an interrupted
            // automatic download can still resume.
            if (!force && checker.shouldSkipNetworkCheck(false, trigger)) {
                val pending = checker.loadPendingUpdate()
                if (autoApply && pending != null && checker.isNewerThanInstalled(pending)) {
                    autoDownload = pending
                }
                return@withLock
            }
            if (surfaceErrors) {
                _state.value = AppUpdateState.Checking
            }
            // The fetch runs while the lock is held, so a second check waits and then sees this
            // result in the state.
            val result = checker.fetchUpdateInfo()
            result.fold(
                onSuccess = { info ->
                    // A version the parent dismissed stays hidden for the day, unless forced.
                    if (checker.isNewerThanInstalled(info) && !checker.isDismissed(info)) {
                        // The update is persisted before the state changes, so restorePending can
                        // rebuild it after a restart.
                        checker.savePendingUpdate(info)
                        val cached = checker.cachedApkIfValid(info)
                        _state.value = if (cached != null) {
                            AppUpdateState.ReadyToInstall(info, cached)
                        } else {
                            AppUpdateState.Available(info)
                        }
                        if (autoApply) autoDownload = info
                    } else {
                        // Covers both a version that is not newer and one dismissed for today;
                        // e.g. a fetched versionCode equal to the installed one clears the pending
                        // update and every cached APK.
                        checker.clearPendingUpdate()
                        checker.clearCachedApksExcept(null)
                        if (surfaceErrors) {
                            _state.value = AppUpdateState.UpToDate
                        } else if (_state.value is AppUpdateState.Available ||
                            _state.value is AppUpdateState.Checking ||
                            _state.value is AppUpdateState.ReadyToInstall ||
                            _state.value is AppUpdateState.Installing
                        ) {
                            _state.value = AppUpdateState.Idle
                        }
                    }
                },
                onFailure = { err ->
                    if (surfaceErrors) {
                        // Falls back to the exception class name when the error has no message.
                        _state.value = AppUpdateState.Error(err.message ?: err.javaClass.simpleName)
                    } else {
                        Log.w(TAG, "Background update check failed", err)
                    }
                },
            )
        }

        // A staged APK takes precedence and returns early, so autoDownload is not consulted in
        // that case.
        readyInfo?.let { (info, apk) ->
            if (autoApply) startInstall(context, info, apk, manual = false)
            return
        }
        autoDownload?.let { applyUpdate(context, it, manual = false) }
    }

    private suspend fun applyUpdate(context: Context, info: UpdateInfo, manual: Boolean) {
        val checker = AppUpdateChecker(context)
        // Re-checked here because the info may come from a stale state or from storage.
        if (!checker.isNewerThanInstalled(info)) return
        if (!manual && applying) return
        if (!manual && (_state.value is AppUpdateState.Downloading || _state.value is AppUpdateState.Installing)) {
            return
        }

        // Cleared in the finally block, so every early return, including a failed download,
        // releases the guard.
        applying = true
        try {
            val cached = checker.cachedApkIfValid(info)
            // Downloading starts with null progress, then each progress callback replaces the
            // state.
            val apk = cached ?: run {
                _state.value = AppUpdateState.Downloading(info, null)
                val downloaded = checker.downloadApk(info) { progress ->
                    _state.value = AppUpdateState.Downloading(info, progress)
                }
                // A failed download keeps the info in the Error state, so downloadAndInstall can
                // retry from it.
                downloaded.getOrElse { err ->
                    _state.value = AppUpdateState.Error(err.message ?: err.javaClass.simpleName, info)
                    return
                }
            }

            // Family Link guard: while the UI should yield to Family Link, do not
            // surface the installer; stage as ReadyToInstall instead.
            val needsSettings = !checker.canInstallPackages()
            // needsSettings records a missing install permission before any gate, so the UI can
            // show it even when the installer is deferred.
            _state.value = AppUpdateState.ReadyToInstall(info, apk, needsSettings)

            // Deferring leaves the APK staged; a later check or openReadyInstall picks it up.
            if (ScreenTimeUiGate.shouldYieldToFamilyLink()) {
                Log.i(TAG, "EVENT update_ready_deferred_fl | v=${info.versionCode}")
                return
            }

            startInstall(context, info, apk, manual)
        } finally {
            applying = false
        }
    }

    private fun startInstall(context: Context, info: UpdateInfo, apkFile: File, manual: Boolean) {
        val checker = AppUpdateChecker(context)

        // Gate on the install permission before launching the installer.
        if (!checker.canInstallPackages()) {
            // Settings open only for a manual request in an admin session, and only when the
            // checker allows it; the shown-mark is set first so it counts even if the launch
            // throws.
            if (manual && isAdminSession(context) && checker.shouldOpenInstallPermissionSettings()) {
                checker.markInstallPermissionSettingsShown()
                AppUpdateInstallGate.beginInstallPermissionSettings()
                try {
                    context.startActivity(checker.openInstallPermissionSettings())
                } catch (e: Exception) {
                    Log.e(TAG, "install permission settings", e)
                }
            }
            // Every path without install permission ends here, with the APK staged and the
            // permission flag set.
            _state.value = AppUpdateState.ReadyToInstall(info, apkFile, true)
            Log.i(TAG, "EVENT update_ready_waiting_permission | v=${info.versionCode} manual=$manual")
            return
        }

        // Automatic attempts skip a version whose prompt was already shown, while manual ones
        // always re-prompt.
        if (!manual && checker.shouldSkipInstallPrompt(info.versionCode)) {
            // Avoid re-prompting the same version.
            _state.value = AppUpdateState.ReadyToInstall(info, apkFile)
            return
        }

        // Family Link guard.
        if (ScreenTimeUiGate.shouldYieldToFamilyLink()) {
            _state.value = AppUpdateState.ReadyToInstall(info, apkFile)
            return
        }

        // Marked before launching, so later automatic attempts for this versionCode are skipped
        // even if the installer fails to open.
        checker.markInstallPromptShown(info.versionCode)
        AppUpdateInstallGate.beginInstallUi()
        _state.value = AppUpdateState.Installing(info, apkFile)
        try {
            val launched = checker.startInstall(apkFile)
            // A false return is treated as retryable and keeps the APK staged, whereas a thrown
            // exception moves to Error with the info kept.
            if (!launched) {
                _state.value = AppUpdateState.ReadyToInstall(info, apkFile)
                Log.w(TAG, "install start returned false; APK kept for retry")
            }
        } catch (error: Exception) {
            Log.e(TAG, "install start", error)
            // A fixed fallback message is used when the exception has none.
            _state.value = AppUpdateState.Error(
                error.message ?: "Installi avamine ebaõnnestus",
                info,
            )
        }
    }

    /**
     * The admin flag defaults to false when the preference is absent.
     */
    private fun isAdminSession(context: Context): Boolean =
        context.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)
            .getBoolean("is_admin_active", false)
}
