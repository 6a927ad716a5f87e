/*
 * Acts as the home-screen ViewModel for a child-restriction launcher. It publishes StateFlows for
 * the current profile, visible apps, volume caps, kiosk mode, PIN dialogs, setup progress, media
 * lists and screen time, and writes changes to RestrictionManager or the "restriction_prefs"
 * SharedPreferences. Construction starts MonitoringService, restores profiles and their settings,
 * and starts an asynchronous media scan. Per-profile calls use the current profile id, or
 * "default" when there is no profile. PIN gates set the admin flag and the exit-allowed flag in
 * one committed edit, and settings launchers first mark the admin session active. Gallery deletion
 * moves from direct deletes to system confirmation screens.
 */
package com.alvitor.kontroll

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.RecoverableSecurityException
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Extends AndroidViewModel, so it keeps only the application context. Methods that start
 * activities take a caller Context and add FLAG_ACTIVITY_NEW_TASK, because that context may not be
 * an Activity.
 */
class LauncherViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Application context, used for services, preferences and content queries. It is internal so
     * other classes in the module can reuse it.
     */
    internal val context = application.applicationContext
    internal val restrictionManager = RestrictionManager(context)
    /**
     * One preferences file holds the PIN data, the exit gate flag, profile slots, setup keys, the
     * admin-session flag and the hidden gallery ids.
     */
    private val prefs = context.getSharedPreferences("restriction_prefs", Context.MODE_PRIVATE)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * Used by isDeviceAdminActive and passed as the EXTRA_DEVICE_ADMIN when asking the user to
     * enable device admin.
     */
    private val adminComponent = ComponentName(context, AdminReceiver::class.java)

    /**
     * Holds only the allowed subset of _allInstalledApps. loadApps and toggleAppAllowed both
     * rebuild it from that fuller list.
     */
    private val _apps = MutableStateFlow<List<AppInfo>>(emptyList())
    val apps: StateFlow<List<AppInfo>> = _apps.asStateFlow()

    // All installed apps for admin mode
    private val _allInstalledApps = MutableStateFlow<List<AppInfo>>(emptyList())
    val allInstalledApps: StateFlow<List<AppInfo>> = _allInstalledApps.asStateFlow()

    /**
     * In-memory admin state. Every path that changes it also commits the matching
     * "is_admin_active" preference, so the persisted copy follows it.
     */
    private val _isAdminMode = MutableStateFlow(false)
    val isAdminMode: StateFlow<Boolean> = _isAdminMode.asStateFlow()

    /**
     * The admin PIN dialog and the exit PIN dialog are never shown together. Each setter hides the
     * other dialog when it opens its own.
     */
    private val _showPinDialog = MutableStateFlow(false)
    val showPinDialog: StateFlow<Boolean> = _showPinDialog.asStateFlow()

    /** Parent PIN entry for exiting kiosk mode */
    private val _showExitPinDialog = MutableStateFlow(false)
    val showExitPinDialog: StateFlow<Boolean> = _showExitPinDialog.asStateFlow()

    /** Set after the parent PIN allows leaving the app; pull-back is off for that session */
    private val _exitAllowed = MutableStateFlow(AppExitGate.isExitAllowed(prefs))
    /**
     * Seeded from preferences, so a granted exit survives a process restart until enterAdminMode
     * or exitAdminMode writes false.
     */
    val exitAllowed: StateFlow<Boolean> = _exitAllowed.asStateFlow()

    // Volume limits
    private val _maxVolume = MutableStateFlow(50)
    val maxVolume: StateFlow<Int> = _maxVolume.asStateFlow()
    private val _maxNotifVolume = MutableStateFlow(50)
    val maxNotifVolume: StateFlow<Int> = _maxNotifVolume.asStateFlow()
    private val _maxAlarmVolume = MutableStateFlow(70)
    val maxAlarmVolume: StateFlow<Int> = _maxAlarmVolume.asStateFlow()

    private val _isKioskMode = MutableStateFlow(false)
    val isKioskMode: StateFlow<Boolean> = _isKioskMode.asStateFlow()

    /**
     * Stores the trimmed phone text. callParent strips it further before dialing.
     */
    private val _parentPhone = MutableStateFlow("")
    val parentPhone: StateFlow<String> = _parentPhone.asStateFlow()

    /**
     * Player shared through MusicPlayerController.get. This ViewModel releases it in onCleared.
     */
    private val musicPlayer = MusicPlayerController.get(context)

    val currentMusicTrack: StateFlow<MediaFile?> = musicPlayer.currentTrack
    val isMusicPlaying: StateFlow<Boolean> = musicPlayer.isPlaying

    private val appUpdateChecker = AppUpdateChecker(context)
    /**
     * State owned by the AppUpdateCoordinator object, not by this ViewModel, so it is the same
     * across ViewModel instances.
     */
    val appUpdateState: StateFlow<AppUpdateState> = AppUpdateCoordinator.state

    /** PIN dialog error message; null when there is none */
    private val _pinError = MutableStateFlow<String?>(null)
    val pinError: StateFlow<String?> = _pinError.asStateFlow()

    // Profiles
    private val _profiles = MutableStateFlow<List<UserProfile>>(emptyList())
    val profiles: StateFlow<List<UserProfile>> = _profiles.asStateFlow()

    private val _currentProfile = MutableStateFlow<UserProfile?>(null)
    val currentProfile: StateFlow<UserProfile?> = _currentProfile.asStateFlow()

    /**
     * Property initializers run top to bottom. prefs and restrictionManager are declared above
     * these seeded flows and must stay there, or these reads would hit uninitialised fields.
     */
    private val _setupStep = MutableStateFlow(loadPersistedSetupStep())
    val setupStep: StateFlow<SetupStep> = _setupStep.asStateFlow()

    /**
     * Stays true from completeSetup until dismissFirstRunTips clears it. While it is set, init
     * keeps the app in admin mode.
     */
    private val _showFirstRunTips = MutableStateFlow(prefs.getBoolean(PREF_FIRST_RUN_TIPS, false))
    val showFirstRunTips: StateFlow<Boolean> = _showFirstRunTips.asStateFlow()

    // Media
    private val _musicFiles = MutableStateFlow<List<MediaFile>>(emptyList())
    val musicFiles: StateFlow<List<MediaFile>> = _musicFiles.asStateFlow()

    private val _imageFiles = MutableStateFlow<List<MediaFile>>(emptyList())
    val imageFiles: StateFlow<List<MediaFile>> = _imageFiles.asStateFlow()

    // Monitoring
    private val _isMonitoring = MutableStateFlow(restrictionManager.isMonitoringEnabled())
    /**
     * Read from the persisted flag. toggleMonitoring and completeSetup keep the flag and this flow
     * in step.
     */
    val isMonitoring: StateFlow<Boolean> = _isMonitoring.asStateFlow()

    // Own time / screen time
    private val _screenTimeStatus = MutableStateFlow(restrictionManager.getScreenTimeStatus("default"))
    /**
     * Seeded for the "default" id before profiles load. loadProfiles then calls
     * refreshScreenTimeStatus for the real current profile, if one exists.
     */
    val screenTimeStatus: StateFlow<ScreenTimeStatus> = _screenTimeStatus.asStateFlow()

    private val _usageReport = MutableStateFlow<List<AppUsageEntry>>(emptyList())
    val usageReport: StateFlow<List<AppUsageEntry>> = _usageReport.asStateFlow()

    /**
     * Order matters here. The service starts first, then profiles load (which also fill the
     * volume, kiosk, phone and screen-time flows), then the admin flag is settled, then media and
     * any pending update are restored.
     */
    init {
        PinSecurity.isPinSet(prefs)
        startService()
        loadProfiles()
        // Setup just finished with tips pending → stay in admin mode
        if (prefs.getBoolean(PREF_FIRST_RUN_TIPS, false) &&
            prefs.getBoolean("is_setup_complete", false)
        ) {
            // Setup has just finished and tips are still pending, so the parent stays in admin
            // mode. commit() writes synchronously, so the service sees the flag right away.
            prefs.edit().putBoolean("is_admin_active", true).commit()
            _isAdminMode.value = true
        } else {
            // In every other case a new ViewModel starts outside admin mode, so an admin session
            // never survives a process restart.
            prefs.edit().putBoolean("is_admin_active", false).commit()
        }
        // Runs in a coroutine. The music and image lists are empty until the queries finish.
        loadMedia()
        AppUpdateCoordinator.restorePending(context)
    }

    override fun onCleared() {
        super.onCleared()
        // The player is released when the ViewModel is cleared, because the ViewModel's lifetime
        // is what owns it.
        musicPlayer.release()
    }

    /**
     * Copies the current profile's stored limits into the flows, so the UI never shows another
     * profile's values after a switch.
     */
    private fun loadProfileSettings() {
        val profileId = currentProfileId()
        _maxVolume.value = restrictionManager.getMaxVolume(profileId)
        _maxNotifVolume.value = restrictionManager.getMaxNotifVolume(profileId)
        _maxAlarmVolume.value = restrictionManager.getMaxAlarmVolume(profileId)
        _isKioskMode.value = restrictionManager.isKioskMode(profileId)
        _parentPhone.value = restrictionManager.getParentPhone(profileId)
        refreshScreenTimeStatus()
    }

    /**
     * From Android O on, a background start must use startForegroundService, and the service must
     * then call startForeground quickly or the system stops it. Starting an already-running
     * service only sends it another start command.
     */
    private fun startService() {
        val intent = Intent(context, MonitoringService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Profiles are stored as numbered slots: profile_id_i, profile_name_i, profile_emoji_i and
     * profile_uri_i for i below profile_count.
     */
    private fun loadProfiles() {
        val count = prefs.getInt("profile_count", 0)
        val profiles = mutableListOf<UserProfile>()
        val seenIds = mutableSetOf<String>()
        for (i in 0 until count) {
            val id = prefs.getString("profile_id_$i", "") ?: ""
            val name = prefs.getString("profile_name_$i", "") ?: ""
            // A missing emoji falls back to the baby emoji. A missing image URI stays null.
            val emoji = prefs.getString("profile_emoji_$i", "👶") ?: "👶"
            val imgUri = prefs.getString("profile_uri_$i", null)
            // Skip empty/ghost slots and duplicate IDs
            if (name.isNotEmpty() && id.isNotEmpty() && seenIds.add(id)) {
                profiles.add(UserProfile(id, name, emoji, imgUri))
            }
        }
        _profiles.value = profiles
        // Rewrites the slots whenever cleanup dropped entries or a stray slot sits past the end.
        // Example: profile_count 3 with slot 1 blank gives 2 profiles, the counts differ, and the
        // rewrite packs them into slots 0–1 and removes slot 2 onward.
        if (prefs.getInt("profile_count", 0) != profiles.size ||
            prefs.contains("profile_id_${profiles.size}")
        ) {
            saveProfilesToPrefs(profiles)
        }
        if (profiles.isNotEmpty()) {
            // Restores the last chosen profile. An unknown or missing stored id falls back to the
            // first profile.
            val lastId = prefs.getString("current_profile_id", profiles[0].id)
            _currentProfile.value = profiles.firstOrNull { it.id == lastId } ?: profiles[0]
            loadProfileSettings()
        }
    }

    /**
     * A new id first gets default restrictions, then is appended. An existing id is replaced in
     * place. Either way it becomes the current profile, and its settings and app list are
     * reloaded.
     */
    fun saveProfile(profile: UserProfile) {
        val list = _profiles.value.toMutableList()
        val idx = list.indexOfFirst { it.id == profile.id }
        if (idx < 0) {
            restrictionManager.initNewProfileDefaults(profile.id)
            list.add(profile)
            Log.i("LapseKontroll", "EVENT profile_new | id=${profile.id} name=${profile.name}")
        } else {
            list[idx] = profile
            Log.i("LapseKontroll", "EVENT profile_update | id=${profile.id} name=${profile.name}")
        }
        _profiles.value = list
        saveProfilesToPrefs(list)
        _currentProfile.value = profile
        prefs.edit().putString("current_profile_id", profile.id).apply()
        loadProfileSettings()
        loadApps(context)
    }

    /**
     * Always writes a packed list from slot 0, so a gap left by a deleted profile disappears.
     */
    private fun saveProfilesToPrefs(list: List<UserProfile>) {
        val prevCount = prefs.getInt("profile_count", 0)
        prefs.edit {
            putInt("profile_count", list.size)
            list.forEachIndexed { i, p ->
                putString("profile_id_$i", p.id)
                putString("profile_name_$i", p.name)
                putString("profile_emoji_$i", p.emoji)
                putString("profile_uri_$i", p.imageUri)
            }
            // Clears slots from list.size up to the larger of the old count and list.size + 3.
            // Example: old count 5, new size 2 removes slots 2–4. Old count 1, new size 2 still
            // removes slots 2–4, which cleans up stray slots the count never covered.
            for (i in list.size until maxOf(prevCount, list.size + 3)) {
                remove("profile_id_$i")
                remove("profile_name_$i")
                remove("profile_emoji_$i")
                remove("profile_uri_$i")
            }
        }
    }

    /**
     * A completed setup overrides any stored step. An unknown or missing step name starts again at
     * PERMISSIONS.
     */
    private fun loadPersistedSetupStep(): SetupStep = when {
            prefs.getBoolean("is_setup_complete", false) -> SetupStep.COMPLETED
            else -> when (prefs.getString(PREF_SETUP_STEP, null)) {
                "SET_PIN" -> SetupStep.SET_PIN
                "CREATE_PROFILE" -> SetupStep.CREATE_PROFILE
                else -> SetupStep.PERMISSIONS
            }
        }

    /**
     * One synchronous commit marks setup done, queues the first-run tips and opens an admin
     * session, so a restart at this point resumes in admin mode (see init).
     */
    fun completeSetup() {
        prefs.edit(commit = true) {
            putBoolean("is_setup_complete", true)
            putBoolean(PREF_FIRST_RUN_TIPS, true)
            remove(PREF_SETUP_STEP)
            putBoolean("is_admin_active", true)
        }
        _showFirstRunTips.value = true
        _isAdminMode.value = true
        _setupStep.value = SetupStep.COMPLETED
        // Monitoring is switched on as setup finishes, and the service is started again so it
        // picks up the new flag.
        restrictionManager.setMonitoringEnabled(true)
        _isMonitoring.value = true
        startService()
    }

    /**
     * Persists every step except COMPLETED, which is recorded by is_setup_complete instead.
     */
    fun setSetupStep(step: SetupStep) {
        _setupStep.value = step
        if (step != SetupStep.COMPLETED) {
            prefs.edit(commit = true) { putString(PREF_SETUP_STEP, step.name) }
        }
    }

    fun dismissFirstRunTips() {
        // apply() writes in the background. The flow changes at once either way.
        prefs.edit().putBoolean(PREF_FIRST_RUN_TIPS, false).apply()
        _showFirstRunTips.value = false
    }

    /** Laps on seade käes — vihjed suletakse ja admin-režiim lõpetatakse. */
    fun handDeviceToChild() {
        // Tips are dismissed first. Otherwise a restart during the handover could reopen admin
        // mode through the init check.
        dismissFirstRunTips()
        exitAdminMode()
    }

    fun canInstallUnknownApps(): Boolean = appUpdateChecker.canInstallPackages()

    /** Opens unknown-sources install settings for this app. */
    fun openUnknownSourcesSettings(context: Context) {
        // Marks the admin session before leaving the app, so the return from system settings is
        // not treated as the child escaping. A failed launch is ignored.
        ensureAdminSessionActive()
        try {
            context.startActivity(appUpdateChecker.openInstallPermissionSettings())
        } catch (_: Exception) {
        }
    }

    /**
     * Tries to keep long-term read access to the picked URI. If the provider refuses, it copies
     * the image into app storage. If that copy also fails, it returns the original URI string.
     */
    fun persistProfileImageUri(uri: Uri): String {
        return try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            uri.toString()
        } catch (_: SecurityException) {
            copyUriToAppFiles(uri) ?: uri.toString()
        } catch (_: Exception) {
            copyUriToAppFiles(uri) ?: uri.toString()
        }
    }

    private fun copyUriToAppFiles(uri: Uri): String? {
        return try {
            // Each call writes a new timestamped file in filesDir. Earlier copies are not removed
            // here.
            val out = File(context.filesDir, "profile_${System.currentTimeMillis()}.jpg")
            // A null stream from the resolver makes the whole copy return null.
            context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return null
            Uri.fromFile(out).toString()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Saves the choice and reloads the per-profile limits and app list. The profile list itself is
     * left as it is.
     */
    fun switchProfile(profile: UserProfile) {
        _currentProfile.value = profile
        prefs.edit().putString("current_profile_id", profile.id).apply()
        loadProfileSettings()
        loadApps(context)
    }

    /** Returns error message if delete failed, null on success */
    fun deleteProfile(profile: UserProfile): String? {
        // At least one profile must remain. The caller shows the returned message instead of
        // deleting.
        if (_profiles.value.size <= 1) return "Viimast profiili ei saa kustutada!"
        val newList = _profiles.value.filter { it.id != profile.id }
        _profiles.value = newList
        restrictionManager.clearProfileData(profile.id)
        // If the deleted profile was current, the first remaining profile takes over. newList
        // cannot be empty, because the size check above passed.
        if (_currentProfile.value?.id == profile.id) {
            switchProfile(newList[0])
        }
        // Slots are rewritten after the switch, so the stored list is packed without the deleted
        // entry.
        saveProfilesToPrefs(newList)
        Log.i("LapseKontroll", "EVENT profile_delete | id=${profile.id}")
        return null
    }

    /**
     * Queries the package manager on the calling thread, then fills _allInstalledApps with every
     * visible app and _apps with the allowed ones, both sorted by name.
     */
    fun loadApps(context: Context) {
        val pm = context.packageManager
        val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)

        val appMap = mutableMapOf<String, AppInfo>()
        // Before any profile exists, allowed packages come from the "default" id.
        val profileId = _currentProfile.value?.id ?: "default"
        val allowedPackages = restrictionManager.getAllowedPackages(profileId)

        Log.d("LapseKontroll", "loadApps profile=$profileId allowed=${allowedPackages.size}")

        for (appInfo in installedApps) {
            val packageName = appInfo.packageName
            // The launcher never lists itself.
            if (packageName == context.packageName) continue
            try {
                val label = appInfo.loadLabel(pm).toString()
                // A name-based filter. For example, a package containing "service" is dropped
                // unless it also contains "google", and any com.android.providers.* or
                // com.android.bluetooth* package is dropped.
                val isSystem = packageName.startsWith("com.android.providers") ||
                        packageName.startsWith("com.android.bluetooth") ||
                        (packageName.contains("service") && !packageName.contains("google"))

                if (label.isNotEmpty() && !isSystem && !restrictionManager.isHiddenFromChildLauncher(packageName)) {
                    val icon = appInfo.loadIcon(pm)
                    val isEscape = restrictionManager.isEscapeSurface(packageName)
                    // Escape surfaces always show as not allowed, even if their package sits in
                    // the profile's allowed set.
                    val isAllowed = !isEscape && allowedPackages.contains(packageName)
                    appMap[packageName] = AppInfo(label, packageName, icon, isAllowed, false)
                }
            } catch (e: Exception) { }
        }

        // Sorted case-insensitively, so "app" and "Bar" come out in the order app, Bar.
        val sorted = appMap.values.sortedBy { it.name.lowercase() }
        _allInstalledApps.value = sorted
        _apps.value = sorted.filter { it.isAllowed }
    }

    fun toggleAppAllowed(app: AppInfo) {
        // Essential apps and escape surfaces cannot be toggled. The call returns with nothing
        // changed.
        if (app.isEssential || restrictionManager.isEscapeSurface(app.packageName)) return
        val profileId = _currentProfile.value?.id ?: "default"
        val newState = !app.isAllowed
        restrictionManager.setPackageAllowed(profileId, app.packageName, newState)
        Log.i("LapseKontroll", "EVENT app_allow | profile=$profileId pkg=${app.packageName} allowed=$newState")
        // Patches the cached list rather than rescanning packages, then derives the visible list
        // from it.
        _allInstalledApps.value = _allInstalledApps.value.map {
            if (it.packageName == app.packageName) it.copy(isAllowed = newState) else it
        }
        _apps.value = _allInstalledApps.value.filter { it.isAllowed }
    }

    // Volume controls
    fun setMaxVolume(volume: Int) {
        // Persists for the current profile, then updates the flow. No range check is made here, so
        // the UI control has to supply a valid value.
        val id = currentProfileId()
        restrictionManager.setMaxVolume(id, volume)
        _maxVolume.value = volume
    }
    fun setMaxNotifVolume(volume: Int) {
        val id = currentProfileId()
        restrictionManager.setMaxNotifVolume(id, volume)
        _maxNotifVolume.value = volume
    }
    fun setMaxAlarmVolume(volume: Int) {
        val id = currentProfileId()
        restrictionManager.setMaxAlarmVolume(id, volume)
        _maxAlarmVolume.value = volume
    }

    fun setKioskMode(enabled: Boolean) {
        val id = currentProfileId()
        restrictionManager.setKioskMode(id, enabled)
        _isKioskMode.value = enabled
    }

    fun setParentPhone(phone: String) {
        val id = currentProfileId()
        restrictionManager.setParentPhone(id, phone)
        // The untrimmed text goes to RestrictionManager, while the flow shows the trimmed text.
        _parentPhone.value = phone.trim()
    }

    fun callParent(context: Context) {
        // Keeps digits and '+' only. For example, "+1 (555) 010" becomes "+1555010". A number with
        // no digits or '+' does nothing.
        val num = _parentPhone.value.filter { it.isDigit() || it == '+' }
        if (num.isBlank()) return
        try {
            // ACTION_DIAL opens the dialer with the number filled in. It does not place the call.
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$num")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("LapseKontroll", "Failed to dial parent", e)
        }
    }

    // Music player
    fun playMusicAt(index: Int) {
        // Hands over the current music list before every command, so indices and next/previous
        // match what the UI shows, including after a media reload.
        musicPlayer.setPlaylist(_musicFiles.value)
        musicPlayer.playAt(index)
    }

    fun toggleMusicPlayPause() {
        musicPlayer.setPlaylist(_musicFiles.value)
        musicPlayer.togglePlayPause()
    }

    fun playNextTrack() {
        musicPlayer.setPlaylist(_musicFiles.value)
        musicPlayer.playNext()
    }

    fun playPreviousTrack() {
        musicPlayer.setPlaylist(_musicFiles.value)
        musicPlayer.playPrevious()
    }

    fun stopMusic(reason: String = "api") {
        // Forwards the reason string to the player, which uses "api" when the caller gives none.
        musicPlayer.stop(reason)
    }

    fun changeAdminPin(newPin: String) {
        // Only exactly four digits are saved. Any other input is ignored without an error.
        if (newPin.length == 4 && newPin.all { it.isDigit() }) {
            PinSecurity.savePin(prefs, newPin)
        }
    }

    fun isAdminPinSet(): Boolean = PinSecurity.isPinSet(prefs)

    /**
     * Checks run in order: empty input, no stored PIN, active lockout, then verification. Each
     * failure sets pinError and returns false.
     */
    fun enterAdminMode(pin: String): Boolean {
        if (pin.isEmpty()) {
            _pinError.value = "Sisesta parool!"
            return false
        }
        if (!isAdminPinSet()) {
            _pinError.value = "PIN pole seadistatud. Lähtesta appi seadistus."
            return false
        }
        // A lockout in force rejects the attempt before verifyPin is called.
        PinSecurity.lockOrFailMessage(prefs)?.let {
            _pinError.value = it
            return false
        }
        return if (PinSecurity.verifyPin(prefs, pin)) {
            _isAdminMode.value = true
            _showPinDialog.value = false
            _showExitPinDialog.value = false
            _pinError.value = null
            // Opening admin mode also clears any earlier exit permission, in the same committed
            // edit.
            prefs.edit(commit = true) {
                putBoolean("is_admin_active", true)
                putBoolean(AppExitGate.PREF_EXIT_ALLOWED, false)
            }
            _exitAllowed.value = false
            // Pending update state is restored and a non-forced check runs, now that the admin
            // gate lets checkForAppUpdate through.
            AppUpdateCoordinator.restorePending(context)
            checkForAppUpdate(force = false)
            true
        } else {
            // After a failed attempt, a lockout message from PinSecurity takes priority over the
            // generic wrong-PIN text.
            _pinError.value = PinSecurity.lockOrFailMessage(prefs, true)
                ?: "Vale PIN-kood. Proovi uuesti!"
            false
        }
    }

    fun exitAdminMode() {
        // Clears the admin flag and revokes any exit permission, so pull-back applies again.
        _isAdminMode.value = false
        prefs.edit(commit = true) {
            putBoolean("is_admin_active", false)
            putBoolean(AppExitGate.PREF_EXIT_ALLOWED, false)
        }
        _exitAllowed.value = false
    }

    /** Parent PIN gate before leaving app (kiosk / home exit) */
    fun setShowExitPinDialog(show: Boolean) {
        // Opening this dialog closes the admin PIN dialog and shows any active lockout at once.
        // Closing it clears the error.
        _showExitPinDialog.value = show
        if (show) {
            _showPinDialog.value = false
            _pinError.value = PinSecurity.lockOrFailMessage(prefs)
        } else {
            _pinError.value = null
        }
    }

    /**
     * Called after the parent PIN: leaves admin mode and allows exiting the app,
     * so pull-back is off for this session.
     */
    fun prepareAppExit(): Boolean {
        _isAdminMode.value = false
        _showPinDialog.value = false
        _showExitPinDialog.value = false
        _pinError.value = null
        prefs.edit(commit = true) {
            putBoolean("is_admin_active", false)
            putBoolean(AppExitGate.PREF_EXIT_ALLOWED, true)
        }
        _exitAllowed.value = true
        Log.i("LapseKontroll", "EVENT prepare_app_exit | pull_back_disabled_for_session")
        return true
    }

    /**
     * Runs the same checks as enterAdminMode, but a correct PIN grants app exit through
     * prepareAppExit instead of opening admin mode.
     */
    fun verifyPinForExit(pin: String): Boolean {
        if (pin.isEmpty()) {
            _pinError.value = "Sisesta parool!"
            return false
        }
        if (!isAdminPinSet()) {
            _pinError.value = "PIN pole seadistatud. Lähtesta appi seadistus."
            return false
        }
        PinSecurity.lockOrFailMessage(prefs)?.let {
            _pinError.value = it
            return false
        }
        return if (PinSecurity.verifyPin(prefs, pin)) {
            _pinError.value = null
            prepareAppExit()
            true
        } else {
            _pinError.value = PinSecurity.lockOrFailMessage(prefs, true)
                ?: "Vale PIN-kood. Proovi uuesti!"
            false
        }
    }

    /** Installed app version for admin UI display */
    fun installedVersionLabel(): String =
        "${appUpdateChecker.currentVersionName()} (${appUpdateChecker.currentVersionCode()})"

    fun installedVersionName(): String = appUpdateChecker.currentVersionName()

    fun installedVersionCode(): Int = appUpdateChecker.currentVersionCode()

    fun showAdminUpdateBadge(): Boolean = AppUpdateCoordinator.showAdminUpdateBadge(appUpdateChecker)

    /** Update check on resume, also outside admin mode. */
    fun checkForAppUpdateInBackground(force: Boolean = false) {
        // Unlike checkForAppUpdate, this runs whether or not admin mode is active.
        AppUpdateCoordinator.checkOnResume(context, force)
    }

    /** Update check that runs only in admin mode. */
    fun checkForAppUpdate(force: Boolean = true) {
        // Does nothing outside admin mode. Inside it, the default force = true requests a forced
        // check.
        if (!_isAdminMode.value) return
        AppUpdateCoordinator.checkAdmin(context, force)
    }

    fun dismissAppUpdate() {
        AppUpdateCoordinator.dismiss(context)
    }

    fun downloadAndInstallUpdate() {
        AppUpdateCoordinator.downloadAndInstall(context, true)
    }

    fun openReadyInstall() {
        AppUpdateCoordinator.openReadyInstall(context)
    }

    /** Admin mode wins over background pull-back while user is in external settings. */
    fun ensureAdminSessionActive() {
        if (_isAdminMode.value) {
            prefs.edit().putBoolean("is_admin_active", true).commit()
        }
    }

    /**
     * Opens a system settings screen and arms admin session.
     * Returns false when not in admin mode or the screen could not be opened.
     */
    fun openAdminExternalSettings(context: Context, settingsAction: String): Boolean {
        if (!_isAdminMode.value) return false
        ensureAdminSessionActive()
        return try {
            context.startActivity(Intent(settingsAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: Exception) {
            Log.e("LapseKontroll", "Failed to open settings: $settingsAction", e)
            false
        }
    }

    /**
     * Opens this app's details page, with the same admin-only guard and session marking as
     * openAdminExternalSettings.
     */
    fun openAdminAppDetails(context: Context): Boolean {
        if (!_isAdminMode.value) return false
        ensureAdminSessionActive()
        return try {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            true
        } catch (e: Exception) {
            Log.e("LapseKontroll", "Failed to open app details", e)
            false
        }
    }

    /** The admin tool asked for ("security", "bedtime", "google", "warnings"); the dashboard opens it and clears it with null. */
    private val _adminTool = MutableStateFlow<String?>(null)
    val adminTool: StateFlow<String?> = _adminTool.asStateFlow()

    /**
     * Passing null clears the request once the dashboard has opened the tool.
     */
    fun openAdminTool(key: String?) {
        _adminTool.value = key
    }

    fun setShowPinDialog(show: Boolean) {
        // Mirrors setShowExitPinDialog. Showing this dialog hides the exit dialog and shows any
        // current lockout message.
        _showPinDialog.value = show
        if (show) {
            _showExitPinDialog.value = false
            _pinError.value = PinSecurity.lockOrFailMessage(prefs)
        } else {
            _pinError.value = null
        }
    }

    /**
     * Outside admin mode, a launch is refused during restricted time or when the profile's plan
     * blocks the package. Admin mode skips both checks.
     */
    fun launchApp(context: Context, packageName: String) {
        val profileId = _currentProfile.value?.id ?: "default"
        if (!_isAdminMode.value && restrictionManager.isTimeRestricted(profileId)) {
            Log.i("LapseKontroll", "EVENT launch_denied_time | pkg=$packageName")
            return
        }
        val isBlockedByPlan = restrictionManager.isPackageBlocked(profileId, packageName) && !_isAdminMode.value
        if (isBlockedByPlan) {
            Log.i("LapseKontroll", "EVENT launch_denied_locked | pkg=$packageName")
            return
        }
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (!_isAdminMode.value) {
                // Outside admin mode, the package is marked as a permitted launch for 40000 ms (40
                // s), so monitoring accepts it coming to the front.
                AppPresence.beginAllowedLaunch(packageName, 40000L)
            }
            // Lock task mode is stopped before starting the target, because a pinned task would
            // keep another app from opening.
            MainActivity.stopLockTaskForAllowedApp()
            // Also stop from the activity if context is one
            try { (context as? Activity)?.stopLockTask() } catch (_: Exception) {}
            context.startActivity(intent)
            Log.i("LapseKontroll", "EVENT launch_ok | pkg=$packageName always=${restrictionManager.isAlwaysAllowed(packageName)}")
        } else {
            // Packages with no launcher activity are only logged.
            Log.w("LapseKontroll", "EVENT launch_no_intent | pkg=$packageName")
        }
    }

    fun hasUsageStatsPermission(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val mode = try {
            // Only MODE_ALLOWED counts. MODE_DEFAULT, MODE_IGNORED and a thrown error all return
            // false.
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.packageName
            )
        } catch (_: Exception) {
            AppOpsManager.MODE_ERRORED
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun hasOverlayPermission(context: Context): Boolean = Settings.canDrawOverlays(context)

    fun hasNotificationPolicyPermission(context: Context): Boolean {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return nm.isNotificationPolicyAccessGranted
    }

    /**
     * True only after the user has enabled AdminReceiver as a device administrator.
     */
    fun isDeviceAdminActive(): Boolean = dpm.isAdminActive(adminComponent)

    fun lockScreenNow() {
        // lockNow needs an active device admin, so the call is skipped without one.
        if (isDeviceAdminActive()) {
            dpm.lockNow()
        }
    }

    fun loadMedia() {
        // Runs on viewModelScope's main dispatcher. queryMedia moves each query to IO, and the
        // flows are written back on main.
        viewModelScope.launch {
            // Audio is queried only with read permission. Image and video queries run regardless,
            // and any failure inside queryMedia yields an empty list.
            val deviceAudio = if (hasAudioReadPermission()) {
                queryMedia(
                    MediaType.AUDIO,
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                )
            } else emptyList()
            // The bundled raw sound is always first in the music list, so index 0 plays even when
            // the device has no audio or permission.
            val sampleUri = Uri.parse("android.resource://${context.packageName}/${R.raw.proovi_heli}")
            val sampleMusic = MediaFile(
                id = -1L, // Mock ID
                name = "Proovi heli",
                uri = sampleUri,
                mediaType = MediaType.AUDIO
            )

            val music = listOf(sampleMusic) + deviceAudio
            val images = queryMedia(
                MediaType.IMAGE,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            )
            val videos = queryMedia(
                MediaType.VIDEO,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            )

            _musicFiles.value = music
            // Images and videos are merged into one gallery list, sorted by display name with case
            // counting.
            _imageFiles.value = (images + videos).sortedBy { it.name }
            musicPlayer.setPlaylist(music)
        }
    }

    /**
     * Runs on IO, reads _ID and DISPLAY_NAME, and builds each item URI as the collection URI plus
     * the row id. Any query error ends with the rows collected so far.
     */
    private suspend fun queryMedia(uri: Uri, mediaType: MediaType): List<MediaFile> =
        withContext(Dispatchers.IO) {
            // Items hidden from the gallery stay out of the image/video lists
            val hidden: Set<Long> = if (mediaType == MediaType.AUDIO) emptySet() else getHiddenImageIds()
            val result = mutableListOf<MediaFile>()
            try {
                context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idCol)
                        // Rows hidden in the app are skipped. The MediaStore entry itself stays.
                        if (id in hidden) continue
                        result.add(
                            MediaFile(
                                id = id,
                                name = cursor.getString(nameCol) ?: "",
                                uri = ContentUris.withAppendedId(uri, id),
                                mediaType = mediaType
                            )
                        )
                    }
                }
            } catch (_: Exception) {
            }
            result
        }

    /**
     * Ids are stored as a string set, and entries that do not parse as Long are dropped.
     */
    internal fun getHiddenImageIds(): Set<Long> {
        val ids = prefs.getStringSet("hidden_image_ids", emptySet()) ?: emptySet()
        return ids.mapNotNull { it.toLongOrNull() }.toSet()
    }

    /** Remove from in-app gallery only (MediaStore file unchanged). */
    fun hideImageFromGallery(imageId: Long) {
        hideImagesFromGallery(listOf(imageId))
    }

    /**
     * Merges the new ids into the stored set, removes them from the visible list at once, then
     * reloads from MediaStore.
     */
    fun hideImagesFromGallery(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val hidden = getHiddenImageIds().toMutableSet()
        hidden.addAll(ids)
        prefs.edit {
            putStringSet("hidden_image_ids", hidden.map { it.toString() }.toSet())
        }
        dropImages(ids)
        loadMedia()
    }

    /**
     * Changes only the in-memory gallery list. Preferences and MediaStore are not touched.
     */
    fun dropImages(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val remove = ids.toSet()
        _imageFiles.value = _imageFiles.value.filterNot { it.id in remove }
    }

    fun prepareSingleDelete(file: MediaFile): GalleryDeleteAction = prepareDelete(listOf(file))

    /**
     * Tries a direct delete for each distinct file first. Files that remain are handed to a system
     * confirmation request, the system delete screen, or the caller as NeedHide, depending on API
     * level and count.
     */
    fun prepareDelete(files: List<MediaFile>): GalleryDeleteAction {
        val targets = files.distinctBy { it.uri }
        // An empty selection counts as already deleted.
        if (targets.isEmpty()) return GalleryDeleteAction.Deleted

        val needsSystem = mutableListOf<MediaFile>()
        for (file in targets) {
            // reload = false avoids one media reload per file. A single reload happens below, once
            // all files are handled.
            if (!tryForceDelete(file, reload = false)) {
                needsSystem.add(file)
            }
        }
        // Drop UI once for everything that actually left the device
        val deleted = targets.filter { it !in needsSystem }
        if (deleted.isNotEmpty()) dropImages(deleted.map { it.id })

        if (needsSystem.isEmpty()) {
            loadMedia()
            return GalleryDeleteAction.Deleted
        }

        // On Android 11 and above, one createDeleteRequest covers every remaining file with a
        // single user confirmation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The gate is opened before the confirmation intent is returned, for every
                // NeedConfirmation or NeedActivity result.
                GalleryDeleteGate.begin()
                val pi = MediaStore.createDeleteRequest(context.contentResolver,
                    needsSystem.map { it.uri })
                return GalleryDeleteAction.NeedConfirmation(pi.intentSender)
            } catch (e: RecoverableSecurityException) {
                GalleryDeleteGate.begin()
                return GalleryDeleteAction.NeedConfirmation(e.userAction.actionIntent.intentSender)
            } catch (e: Exception) {
                Log.e("LapseKontroll", "Delete request failed", e)
            }
        } else if (needsSystem.size == 1) {
            try {
                val rows = context.contentResolver.delete(needsSystem[0].uri, null, null)
                if (rows > 0) {
                    dropImages(needsSystem.map { it.id })
                    loadMedia()
                    return GalleryDeleteAction.Deleted
                }
            } catch (e: RecoverableSecurityException) {
                GalleryDeleteGate.begin()
                return GalleryDeleteAction.NeedConfirmation(e.userAction.actionIntent.intentSender)
            } catch (e: Exception) {
                Log.e("LapseKontroll", "Direct delete failed", e)
            }
        }

        // One file left: open the system delete screen. Several: let the caller hide them.
        if (needsSystem.size == 1) {
            GalleryDeleteGate.begin()
            val viewUri = needsSystem[0].uri
            val intent = Intent(Intent.ACTION_DELETE, viewUri).apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            return GalleryDeleteAction.NeedActivity(intent)
        }
        return GalleryDeleteAction.NeedHide(needsSystem)
    }

    /**
     * Tries all known ways to actually remove the file. Returns true only when it's really gone.
     * Order: ContentResolver delete -> File.delete (with all-files access).
     * Reloads the gallery on success when [reload] is set.
     */
    fun tryForceDelete(file: MediaFile, reload: Boolean = true): Boolean {
        // 1) Plain ContentResolver delete
        try {
            val rows = context.contentResolver.delete(file.uri, null, null)
            if (rows > 0) {
                dropImages(listOf(file.id))
                if (reload) loadMedia()
                return true
            }
        } catch (e: Exception) {
            Log.e("LapseKontroll", "Force delete via resolver failed", e)
        }

        // 2) Last resort: delete the actual file on disk
        if (!hasAllFilesAccess()) return false
        val path = getMediaPath(file.uri) ?: return false
        val f = File(path)
        if (!f.exists()) return false
        return if (f.delete()) {
            // After the disk file is deleted, the MediaStore row is removed too, so the index does
            // not keep a stale entry. Failures there are ignored.
            try { context.contentResolver.delete(file.uri, null, null) } catch (_: Exception) {}
            dropImages(listOf(file.id))
            if (reload) loadMedia()
            true
        } else false
    }

    /**
     * A file: URI gives its path directly. Other URIs look up the legacy _data column, and a
     * missing column or row gives null.
     */
    private fun getMediaPath(uri: Uri): String? {
        if (uri.scheme == "file") return uri.path
        return try {
            context.contentResolver.query(
                uri, arrayOf("_data"), null, null, null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex("_data")
                    if (idx >= 0) cursor.getString(idx) else null
                } else null
            }
        } catch (_: Exception) { null }
    }

    fun hasAllFilesAccess(): Boolean {
        // Android 11 and above checks the all-files-access special permission. Older versions
        // check WRITE_EXTERNAL_STORAGE.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun openAllFilesAccessSettings(context: Context) {
        ensureAdminSessionActive()
        // The per-app all-files-access page exists only from Android 11. If it is missing or fails
        // to open, the app details page is shown instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                        data = Uri.parse("package:${context.packageName}")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                return
            } catch (_: Exception) {
            }
        }
        openAppPermissionSettings(context)
    }

    fun openPhotoInGallery(context: Context, uri: Uri) {
        // The target app gets read access to the image URI through the grant flag.
        ensureAdminSessionActive()
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "image/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (e: Exception) {
            Log.e("LapseKontroll", "Failed to open photo externally", e)
        }
    }

    fun hideImageAndClose(file: MediaFile) {
        hideImageFromGallery(file.id)
    }

    /**
     * True only if a query on the URI returns at least one row. Errors count as absent.
     */
    fun isMediaStillPresent(uri: Uri): Boolean {
        return try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns._ID), null, null, null)
                ?.use { it.moveToFirst() } ?: false
        } catch (_: Exception) {
            false
        }
    }

    fun galleryDeletePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO
            )
        } else {
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

    // Permission checks and request helpers

    fun mediaReadPermissions(): Array<String> = galleryDeletePermissions()

    fun audioReadPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_AUDIO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun hasGalleryReadPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and above, both image and video read access must be granted.
            val visual = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
            val video = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
            return visual && video
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    fun hasAudioReadPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun hasPostNotificationsPermission(): Boolean {
        // Below Android 13 the answer depends only on whether notifications are enabled. From 13
        // on, the runtime permission alone is also enough.
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return enabled
        val runtime = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        return enabled || runtime
    }

    /**
     * Builds the permission checklist that setup and admin screens show. Each entry has an id,
     * title, hint and granted state. Battery, all-files and camera are marked optional, and
     * notifications are required only on Android 13 and above.
     */
    fun getPermissionStatuses(context: Context): List<AppPermissionStatus> {
        val statuses = listOf(
            AppPermissionStatus("usage", "Äppide jälgimine", "Tuvastab, kas laps avas keelatud äpi.", hasUsageStatsPermission(context)),
            AppPermissionStatus("overlay", "Teiste peale kuvamine", "Xiaomi võtab selle tihti maha — aitab tagasitõmbel ja bänneril.", hasOverlayPermission(context)),
            AppPermissionStatus("accessibility", "Juurdepääsetavus (alla-tõmbe kaitse)", "Sulgeb teavituste/kiirseadete paneeli ja aitab kiiremini tagasi tõmmata. Lülita Lapse Kontroll sisse.", MonitoringAccessibilityService.isEnabled(context)),
            AppPermissionStatus("default_home", "Vaikimisi koduekraan", "Vali Lapse Kontroll vaikimisi HOME-äpiks — muidu Lenovo jms näitab valikut ja tagasitõmme võib ebaõnnestuda.", isDefaultLauncher()),
            AppPermissionStatus("battery", "Aku piiranguta", "Lenovo/Xiaomi võivad taustateenuse tappa. Seaded → Aku → Piiramata / Don't optimize.", isIgnoringBatteryOptimizations(context), required = false),
            AppPermissionStatus("notif_policy", "Heli juhtimine", "Piirab helitugevust. Otsi 'Lapse Kontroll'.", hasNotificationPolicyPermission(context)),
            AppPermissionStatus("device_admin", "Seadme haldur", "Võimaldab ekraani lukustada.", isDeviceAdminActive()),
            AppPermissionStatus("gallery", "Fotod ja galerii", "Seadetes vali 'Fotod' → 'Luba kõik fotod'.", hasGalleryReadPermission()),
            AppPermissionStatus("audio", "Muusika ja heli", "Vajalik seadme muusikafailide kuulamiseks.", hasAudioReadPermission()),
            AppPermissionStatus(
                "all_files",
                "Failide kustutamine",
                "Vajalik piltide telefonist kustutamiseks (Xiaomi).",
                hasAllFilesAccess(),
                required = false
            ),
            AppPermissionStatus(
                "notifications",
                "Teavitused",
                "Taustateenuse teavituse jaoks.",
                hasPostNotificationsPermission(),
                required = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ),
            AppPermissionStatus("camera", "Kaamera", "Profiilipildi tegemiseks.", hasCameraPermission(), required = false)
        )
        // Logs each entry's granted state and required flag.
        statuses.forEach { status ->
            Log.d(
                "LapseKontroll",
                "Õigus '${status.id}': ${if (status.granted) "OK" else "PUUDU"} (vajalik=${status.required})"
            )
        }
        return statuses
    }

    fun allRequiredPermissionsGranted(context: Context): Boolean {
        // Only entries marked required count. If none are marked required, the result is true.
        return getPermissionStatuses(context).filter { it.required }.all { it.granted }
    }

    fun openUsageStatsSettings(context: Context) {
        // Every settings opener first marks the admin session, so leaving for system settings is
        // not pulled back.
        ensureAdminSessionActive()
        try { context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }

    fun openOverlaySettings(context: Context) {
        ensureAdminSessionActive()
        try {
            // Tries the app-specific overlay page first, then the general list for devices that
            // reject the package URI.
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            try {
                context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: Exception) {}
        }
    }

    fun openAccessibilitySettings(context: Context) {
        ensureAdminSessionActive()
        try {
            context.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {}
    }

    fun isDefaultLauncher(): Boolean {
        // Resolves the HOME intent with MATCH_DEFAULT_ONLY. When no default home is chosen, the
        // match belongs to the system chooser instead of this package, so the result is false.
        return try {
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolveFlags = PackageManager.MATCH_DEFAULT_ONLY
            val ri = context.packageManager.resolveActivity(home, resolveFlags)
            ri?.activityInfo?.packageName == context.packageName
        } catch (_: Exception) {
            false
        }
    }

    fun openDefaultHomeSettings(context: Context) {
        ensureAdminSessionActive()
        // Fallback chain: the home app picker, then the default-apps screen, then this app's
        // details page.
        try {
            // Home app picker
            context.startActivity(
                Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
                openAppPermissionSettings(context)
            }
        }
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Lookup failures count as not exempt.
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            false
        }
    }

    fun openBatteryOptimizationSettings(context: Context) {
        ensureAdminSessionActive()
        try {
            // Tries the direct exemption dialog for this package first, then the general
            // optimization list, and finally the app details page.
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
                openAppPermissionSettings(context)
            }
        }
    }

    fun openNotificationPolicySettings(context: Context) {
        ensureAdminSessionActive()
        try { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
    }

    fun openDeviceAdminSettings(context: Context) {
        ensureAdminSessionActive()
        try {
            // Asks the user to enable AdminReceiver, with an explanation shown in the system
            // dialog. If that fails, it falls back to security settings.
            val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent)
                putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Seda on vaja telefoni lukustamiseks lapse režiimis.")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            try { context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (_: Exception) {}
        }
    }

    fun openAppPermissionSettings(context: Context) {
        ensureAdminSessionActive()
        try {
            // The shared last-resort screen used by the other openers. A failure here is ignored.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (_: Exception) {}
    }

    fun openGalleryPermissionSettings(context: Context) {
        ensureAdminSessionActive()
        openAppPermissionSettings(context)
    }

    fun openNotificationPermissionSettings(context: Context) {
        ensureAdminSessionActive()
        // Per-app notification settings exist from Android O. Otherwise, or on failure, the app
        // details page opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                )
                return
            } catch (_: Exception) {
            }
        }
        openAppPermissionSettings(context)
    }

    fun hasGalleryDeletePermissions(): Boolean {
        // Deletion is gated only on read access. All-files access is checked separately in
        // tryForceDelete.
        return hasGalleryReadPermission()
    }

    fun toggleMonitoring() {
        // The new state comes from the persisted flag, not the flow, and the service is started
        // either way so it can read the change.
        val newState = !restrictionManager.isMonitoringEnabled()
        restrictionManager.setMonitoringEnabled(newState)
        _isMonitoring.value = newState
        startService()
        Log.i("LapseKontroll", "EVENT monitoring_toggle | enabled=$newState")
    }

    /**
     * Every per-profile setter and refresh goes through this id, so "default" is used before any
     * profile exists.
     */
    private fun currentProfileId(): String = _currentProfile.value?.id ?: "default"

    fun refreshScreenTimeStatus() {
        // Re-reads the computed status from RestrictionManager. Callers run this after each
        // time-related change, so the flow never lags the stored settings.
        _screenTimeStatus.value = restrictionManager.getScreenTimeStatus(currentProfileId())
    }

    fun refreshUsageReport() {
        // The report is built on IO. Screen-time status is refreshed afterwards so it matches the
        // new usage numbers.
        viewModelScope.launch {
            _usageReport.value = withContext(Dispatchers.IO) {
                appUsageReport()
            }
            refreshScreenTimeStatus()
        }
    }

    fun setScreenLimitEnabled(enabled: Boolean) {
        restrictionManager.setScreenLimitEnabled(currentProfileId(), enabled)
        refreshScreenTimeStatus()
    }

    fun setScreenLimitMinutes(minutes: Int) {
        restrictionManager.setScreenLimitMinutes(currentProfileId(), minutes)
        refreshScreenTimeStatus()
    }

    /**
     * Adds minutes to the current profile's allowance and refreshes the status, so the lock state
     * updates at once.
     */
    fun grantPlayTimeMinutes(minutes: Int) {
        restrictionManager.grantPlayTimeMinutes(currentProfileId(), minutes)
        refreshScreenTimeStatus()
        Log.i("LapseKontroll", "EVENT play_time_grant_ui | +${minutes}min")
    }

    fun resetLocalPlayTime() {
        restrictionManager.resetLocalPlayTime(currentProfileId())
        refreshScreenTimeStatus()
    }

    fun setBedtimeEnabled(enabled: Boolean) {
        restrictionManager.setBedtimeEnabled(currentProfileId(), enabled)
        refreshScreenTimeStatus()
    }

    fun setBedtimeStart(hour: Int, minute: Int) {
        // Hour and minute are turned into the stored time string by ScreenTimeHelper before being
        // saved.
        restrictionManager.setBedtimeStart(
            currentProfileId(),
            ScreenTimeHelper.toTimeString(hour, minute)
        )
        refreshScreenTimeStatus()
    }

    fun setBedtimeEnd(hour: Int, minute: Int) {
        restrictionManager.setBedtimeEnd(
            currentProfileId(),
            ScreenTimeHelper.toTimeString(hour, minute)
        )
        refreshScreenTimeStatus()
    }

    fun getTimeBlockMessage(): String? {
        // Uses the cached status, so callers should refresh first. Active bedtime takes priority
        // over an exceeded limit. For example, 95 used of 90 outside bedtime gives the time-up
        // message with "95/90 min".
        val st = _screenTimeStatus.value
        return when {
            st.bedtimeEnabled && st.bedtimeActive ->
                "Magamaminek (${st.bedtimeStart}–${st.bedtimeEnd}). Telefon on puhkeajal."
            st.limitEnabled && st.limitExceeded ->
                "Sinu aeg on läbi (${st.usedMinutes}/${st.effectiveLimitMinutes} min)."
            else -> null
        }
    }

    /** True outside admin mode when the time limit is used up or bedtime is active. */
    fun isOwnTimeLockActive(): Boolean {
        // Admin mode is never locked. Otherwise the lock holds while an enabled limit is exceeded
        // or an enabled bedtime is active, based on the last refreshed status.
        if (_isAdminMode.value) return false
        val st = _screenTimeStatus.value
        return (st.limitEnabled && st.limitExceeded) ||
            (st.bedtimeEnabled && st.bedtimeActive)
    }

    /**
     * Preference keys for the first-run tips flag and the saved setup step.
     */
    companion object {
        private const val PREF_FIRST_RUN_TIPS = "setup_show_first_run_tips"
        private const val PREF_SETUP_STEP = "setup_step"
    }
}
