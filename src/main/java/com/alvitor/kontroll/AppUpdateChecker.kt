/*
 * Checks a JSON manifest on an update server, downloads the announced APK into cache/updates and
 * hands it to the system installer. All state lives in one private SharedPreferences file: the
 * last check time, the pending update as cached JSON, a one-day dismissal, the version code of the
 * last finished download, and timestamps that throttle permission and install prompts. A typical
 * flow is shouldSkipNetworkCheck, fetchUpdateInfo, isNewerThanInstalled, savePendingUpdate,
 * downloadApk, then startInstall. startInstall tries a PackageInstaller session first and falls
 * back to an ACTION_VIEW intent. The sweep and clear methods keep at most the pending newer
 * version's APK on disk.
 */
package com.alvitor.kontroll

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rakenduse uuenduste kontroll server-põhise update.json kaudu.
 */
class AppUpdateChecker(private val context: Context) {

    /**
     * Every method shares this one prefs file, and the keys live in the companion object. Writes
     * use apply(), so they are stored asynchronously.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * On API 33+ the PackageInfoFlags overload is used, and the older int-flag overload on earlier
     * releases.
     */
    fun currentVersionCode(): Int = try {
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        // longVersionCode exists from API 28. It is turned into an Int to match
        // UpdateInfo.versionCode and the Int values kept in prefs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pi.longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode
        }
    } catch (e: Exception) {
        Log.e(TAG, "versionCode", e)
        // If the lookup fails the result is 0, so isNewerThanInstalled then treats any positive
        // server version code as newer.
        0
    }

    /**
     * This is the same lookup as currentVersionCode, but for display. A null versionName and any
     * exception both give "?", and nothing is logged.
     */
    fun currentVersionName(): String = try {
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        pi.versionName ?: "?"
    } catch (e: Exception) {
        "?"
    }

    /** The update server: the [KEY_UPDATE_BASE_URL] setting, else [UPDATE_BASE_URL]. */
    private fun updateBaseUrl(): String = prefs.getString(KEY_UPDATE_BASE_URL, null) ?: UPDATE_BASE_URL

    fun updateJsonUrl(): String {
        val base = updateBaseUrl().trim().trimEnd('/')
        return "$base/update.json"
    }

    fun isUpdateUrlConfigured(): Boolean {
        val raw = updateBaseUrl().trim().lowercase(Locale.ROOT)
        return raw.isNotBlank() &&
            !raw.contains("your-domain.example") &&
            (raw.startsWith("https://") || raw.startsWith("http://"))
    }

    /**
     * Each trigger has its own throttle, measured from the last successful fetch. force always
     * allows a check. Example: a check 10 minutes ago is skipped for RESUME (20 min) but runs for
     * ADMIN (1 min). A stored value of 0 means no check has happened yet, so the check runs.
     */
    fun shouldSkipNetworkCheck(force: Boolean = false, trigger: CheckTrigger = CheckTrigger.PERIODIC): Boolean {
        if (force) return false
        val last = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        val interval = when (trigger) {
            CheckTrigger.ADMIN -> ADMIN_CHECK_INTERVAL_MS
            CheckTrigger.RESUME -> RESUME_CHECK_INTERVAL_MS
            CheckTrigger.PERIODIC -> PERIODIC_CHECK_INTERVAL_MS
        }
        // If the clock moves backwards, the difference goes negative and counts as inside the
        // interval.
        return last > 0L && System.currentTimeMillis() - last < interval
    }

    /** background → PERIODIC, muidu ADMIN. */
    fun shouldSkipNetworkCheck(force: Boolean = false, background: Boolean = false): Boolean =
        shouldSkipNetworkCheck(force, if (background) CheckTrigger.PERIODIC else CheckTrigger.ADMIN)

    /**
     * A dismissal hides only the exact stored version code, and only until the stored deadline.
     * Forced updates ignore it. A newer server version never matches the stored code, so it shows
     * at once.
     */
    fun isDismissed(info: UpdateInfo): Boolean {
        if (info.forceUpdate) return false
        val code = prefs.getInt(KEY_DISMISSED_CODE, -1)
        val until = prefs.getLong(KEY_DISMISSED_UNTIL_MS, 0L)
        return code == info.versionCode && System.currentTimeMillis() < until
    }

    /**
     * Both the code and the deadline (now plus 24 h) go into one edit, so isDismissed never sees
     * one without the other.
     */
    fun dismissForDay(info: UpdateInfo) {
        if (info.forceUpdate) return
        prefs.edit()
            .putInt(KEY_DISMISSED_CODE, info.versionCode)
            .putLong(KEY_DISMISSED_UNTIL_MS, System.currentTimeMillis() + DAY_MS)
            .apply()
    }

    /** Salvesta tuvastatud uus versioon menüü märgi ja ootel-värskenduse jaoks. */
    fun savePendingUpdate(info: UpdateInfo) {
        // The entry is stored in the same JSON shape that parseUpdateJson reads, so loading it
        // runs the same validation again.
        prefs.edit().putString(KEY_PENDING_UPDATE_JSON, toCacheJson(info)).apply()
    }

    fun clearPendingUpdate() {
        prefs.edit().remove(KEY_PENDING_UPDATE_JSON).apply()
    }

    /**
     * Returns null when nothing is stored. A stored entry that no longer parses, such as one
     * failing the apkUrl or sha256 checks, is removed so later calls don't keep failing on it.
     */
    fun loadPendingUpdate(): UpdateInfo? {
        val raw = prefs.getString(KEY_PENDING_UPDATE_JSON, null) ?: return null
        return try {
            parseUpdateJson(raw)
        } catch (e: Exception) {
            Log.w(TAG, "loadPendingUpdate", e)
            clearPendingUpdate()
            null
        }
    }

    /** True kui salvestatud on uuem versioon kui paigaldatud. */
    fun hasPendingUpdateBadge(): Boolean {
        // Side effect: once the installed app reaches the stored version, or the device is below
        // its minSdk, the stored entry is cleared.
        val info = loadPendingUpdate() ?: return false
        if (!isNewerThanInstalled(info)) {
            clearPendingUpdate()
            return false
        }
        return true
    }

    /**
     * The name comes from versionName with both slash kinds replaced, so it cannot reach outside
     * cache/updates. Two updates with the same versionName share one file. The directory is
     * created on every call.
     */
    fun apkFileFor(info: UpdateInfo): File {
        val dir = File(context.cacheDir, "updates")
        dir.mkdirs()
        val namePart = info.versionName.replace('/', '_').replace('\\', '_')
        return File(dir, "LapseKontroll-$namePart.apk")
    }

    /** Tagasta salvestatud APK, kui see sobib sha256/versionCode järgi. */
    fun cachedApkIfValid(info: UpdateInfo): File? {
        val file = apkFileFor(info)
        // Files under 1 KiB count as missing, which rejects empty or barely started downloads.
        if (!file.exists() || file.length() < 1024L) return null
        val cachedCode = prefs.getInt(KEY_CACHED_APK_CODE, -1)
        // When sha256 is given, the file is hashed, and a mismatch deletes it. Without sha256, the
        // file is accepted only if KEY_CACHED_APK_CODE, which is written after a finished
        // download, equals this version code.
        val expected = info.sha256?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        if (expected != null) {
            val actual = sha256Hex(file)
            if (!actual.equals(expected, ignoreCase = true)) {
                file.delete()
                return null
            }
        } else if (cachedCode != info.versionCode) {
            return null
        }
        return file
    }

    /** Kustuta vanad APK failid, hoia ainult faili [keepVersionCode] jaoks (kui antud). */
    fun clearCachedApksExcept(keepVersionCode: Int?) {
        if (keepVersionCode == null) {
            deleteDownloadedApks()
            return
        }
        // The kept file is derived only from the pending update with a matching code. If there is
        // none, every file in the directory is deleted. Unlike deleteDownloadedApks, this does not
        // clear KEY_CACHED_APK_CODE.
        val keepFile = loadPendingUpdate()?.takeIf { it.versionCode == keepVersionCode }
            ?.let { apkFileFor(it) }
        val dir = File(context.cacheDir, "updates")
        if (!dir.isDirectory) return
        dir.listFiles()?.forEach { file ->
            if (keepFile == null || file.absolutePath != keepFile.absolutePath) file.delete()
        }
    }

    /** Kustuta kõik cache/updates APK-d. */
    fun deleteDownloadedApks() {
        val dir = File(context.cacheDir, "updates")
        if (dir.isDirectory) {
            dir.listFiles()?.forEach { file ->
                if (file.delete()) {
                    Log.i(TAG, "EVENT update_apk_deleted | ${file.name}")
                }
            }
        }
        // Once the stored code is removed, cachedApkIfValid rejects any file without sha256 until
        // a new download finishes.
        prefs.edit().remove(KEY_CACHED_APK_CODE).apply()
    }

    /** Kustuta aegunud APK-d; hoia ainult ootel uuema versiooni fail. */
    fun sweepStaleUpdateFiles() {
        // When the pending update is newer than the installed app, only its file is kept.
        // Otherwise every APK is deleted, and a pending entry that is not newer is cleared as
        // well.
        val installed = currentVersionCode()
        val pending = loadPendingUpdate()
        if (pending != null && pending.versionCode > installed) {
            val keep = apkFileFor(pending)
            val dir = File(context.cacheDir, "updates")
            if (!dir.isDirectory) return
            dir.listFiles()?.forEach { file ->
                if (file.absolutePath != keep.absolutePath) file.delete()
            }
        } else {
            deleteDownloadedApks()
            if (pending != null && pending.versionCode <= installed) {
                clearPendingUpdate()
            }
        }
    }

    /**
     * Runs on the IO dispatcher. Only a 2xx response is read and parsed. Every other outcome
     * becomes a failed Result instead of an exception.
     */
    suspend fun fetchUpdateInfo(): Result<UpdateInfo> = withContext(Dispatchers.IO) {
        if (!isUpdateUrlConfigured()) {
            return@withContext Result.failure(
                IllegalStateException("Uuenduste serveri URL pole seadistatud (UPDATE_BASE_URL).")
            )
        }
        try {
            val conn = URL(updateJsonUrl()).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return@withContext Result.failure(
                    IllegalStateException("Server vastas HTTP $code")
                )
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            // The check time is written after the body is read but before parsing. A malformed
            // manifest therefore still counts as a check and throttles the next one.
            prefs.edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
            Result.success(parseUpdateJson(text))
        } catch (e: Exception) {
            Log.w(TAG, "fetchUpdateInfo failed", e)
            Result.failure(e)
        }
    }

    /**
     * An update counts as newer only if its version code is strictly greater and, when minSdk is
     * given, the device SDK is at least minSdk. Example: installed 41, server 42 with minSdk 26,
     * device on API 24 → false.
     */
    fun isNewerThanInstalled(info: UpdateInfo): Boolean {
        if (info.versionCode <= currentVersionCode()) return false
        info.minSdk?.let { min ->
            if (Build.VERSION.SDK_INT < min) return false
        }
        return true
    }

    /**
     * Reuses a valid cached file. Otherwise it clears other files, streams the APK to disk, checks
     * the checksum and records the version code. onProgress is called on the IO thread, not the
     * main thread.
     */
    suspend fun downloadApk(
        info: UpdateInfo,
        onProgress: (Float?) -> Unit
    ): Result<File> = withContext(Dispatchers.IO) {
        try {
            // Kehtiv salvestatud APK — ei laadi uuesti alla.
            cachedApkIfValid(info)?.let { cached ->
                onProgress(1f)
                Log.i(TAG, "EVENT update_apk_cache_hit | v=${info.versionCode}")
                return@withContext Result.success(cached)
            }

            // This directory is the same one apkFileFor uses.
            val dir = File(context.cacheDir, "updates")
            dir.mkdirs()
            // Kustuta varasemad APK-d.
            dir.listFiles()?.forEach { old ->
                if (old.isFile && old.name != apkFileFor(info).name) old.delete()
            }
            val outFile = apkFileFor(info)
            // A leftover file with the target name has already failed cachedApkIfValid, so it is
            // removed before a fresh write.
            if (outFile.exists()) outFile.delete()

            val conn = URL(info.apkUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout = 120_000
            conn.instanceFollowRedirects = true
            val code = conn.responseCode
            if (code !in 200..299) {
                conn.disconnect()
                return@withContext Result.failure(
                    IllegalStateException("Allalaadimine ebaõnnestus (HTTP $code)")
                )
            }
            // contentLengthLong is -1 when the server gives no length. takeIf turns -1 or 0 into
            // null, and progress is then reported as null.
            val total = conn.contentLengthLong.takeIf { it > 0L }
            conn.inputStream.use { input ->
                outFile.outputStream().use { output ->
                    val buf = ByteArray(8192)
                    var read: Int
                    var written = 0L
                    while (input.read(buf).also { read = it } != -1) {
                        output.write(buf, 0, read)
                        written += read
                        if (total != null) {
                            // Reported once per 8 KiB chunk. Example: 4 MiB written of an 8 MiB
                            // total gives 0.5.
                            onProgress(written.toFloat() / total.toFloat())
                        } else {
                            onProgress(null)
                        }
                    }
                    output.flush()
                }
            }
            conn.disconnect()
            // The checksum is checked only after the whole file is written. Without sha256 the
            // file is accepted as is, which parseUpdateJson allows only for https URLs.
            val expected = info.sha256?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            if (expected != null) {
                val actual = sha256Hex(outFile)
                if (!actual.equals(expected, ignoreCase = true)) {
                    outFile.delete()
                    return@withContext Result.failure(
                        IllegalStateException("APK kontrollsumma ei ühti (sha256). Fail kustutati.")
                    )
                }
            }
            // This is recorded only after a complete, verified write. It lets cachedApkIfValid
            // accept this file later even when there is no sha256.
            prefs.edit().putInt(KEY_CACHED_APK_CODE, info.versionCode).apply()
            Log.i(TAG, "EVENT update_apk_downloaded | v=${info.versionCode} bytes=${outFile.length()}")
            Result.success(outFile)
        } catch (e: Exception) {
            Log.w(TAG, "downloadApk failed", e)
            Result.failure(e)
        }
    }

    /**
     * canRequestPackageInstalls exists only from API 26. Earlier releases always return true.
     */
    fun canInstallPackages(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    /** Soovitav seadete avamine ainult kord päevas (mitte igal update-check'il). */
    fun shouldOpenInstallPermissionSettings(): Boolean {
        // True only when the permission is missing and there was no prompt in the last 24 h. A
        // value of 0 means the user was never prompted. Callers should follow a shown prompt with
        // markInstallPermissionSettingsShown.
        if (canInstallPackages()) return false
        val last = prefs.getLong(KEY_INSTALL_PERM_PROMPTED_MS, 0L)
        return last == 0L || System.currentTimeMillis() - last > INSTALL_PERM_REPROMPT_MS
    }

    fun markInstallPermissionSettingsShown() {
        prefs.edit().putLong(KEY_INSTALL_PERM_PROMPTED_MS, System.currentTimeMillis()).apply()
    }

    /** Üks paigaldusprompt ~30 min jooksul sama versiooni kohta. */
    fun shouldSkipInstallPrompt(versionCode: Int): Boolean {
        // The throttle is per version. Example: a prompt for 42 ten minutes ago skips 42, but a
        // prompt for 43 still shows.
        val lastCode = prefs.getInt(KEY_LAST_INSTALL_PROMPT_CODE, -1)
        val lastMs = prefs.getLong(KEY_LAST_INSTALL_PROMPT_MS, 0L)
        if (lastCode != versionCode) return false
        return lastMs > 0L && System.currentTimeMillis() - lastMs < INSTALL_PROMPT_MIN_INTERVAL_MS
    }

    fun markInstallPromptShown(versionCode: Int) {
        prefs.edit()
            .putInt(KEY_LAST_INSTALL_PROMPT_CODE, versionCode)
            .putLong(KEY_LAST_INSTALL_PROMPT_MS, System.currentTimeMillis())
            .apply()
    }

    /**
     * Opens the per-app "install unknown apps" screen, an action available from API 26. NEW_TASK
     * is needed because the context may not be an Activity.
     */
    fun openInstallPermissionSettings(): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun createInstallIntent(apkFile: File): Intent {
        // The authority must be packageName plus ".fileprovider", and that provider must cover
        // cache/updates. Otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI without storage access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /**
     * Paigaldab APK: kõigepealt PackageInstaller-sessioon.
     * Fallback: ACTION_VIEW, kui sessioon ebaõnnestub.
     */
    fun startInstall(apkFile: File): Boolean {
        // true means a session was committed or an installer activity was started, not that the
        // app was installed. The outcome arrives later.
        if (startPackageInstallerSession(apkFile)) return true
        return try {
            context.startActivity(createInstallIntent(apkFile))
            Log.i(TAG, "EVENT update_install_view_intent")
            true
        } catch (e: Exception) {
            Log.w(TAG, "ACTION_VIEW install failed", e)
            false
        }
    }

    private fun startPackageInstallerSession(apkFile: File): Boolean {
        return try {
            val installer = context.packageManager.packageInstaller
            // A full install replaces the whole app package.
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31+ this asks for an install without user confirmation. The system may
                // still ask the user.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            // The session id is also used as the PendingIntent request code, so each session gets
            // its own PendingIntent.
            val sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("package", 0, apkFile.length()).use { out ->
                    apkFile.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
                val intent = Intent(context, UpdateInstallReceiver::class.java).apply {
                    action = "com.alvitor.kontroll.UPDATE_INSTALL_STATUS"
                }
                // From API 31 a mutability flag is required. The intent must be mutable so the
                // installer can add the status extras. Before S, 0 is used.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                // commit returns at once. The result is sent to UpdateInstallReceiver as a
                // broadcast with the action set above.
                session.commit(pending.intentSender)
            }
            Log.i(TAG, "EVENT update_install_session | id=$sessionId")
            true
        } catch (e: Exception) {
            // fallback ACTION_VIEW
            Log.w(TAG, "PackageInstaller session failed: ${e.message}")
            // Returning false makes startInstall fall back to the ACTION_VIEW intent.
            false
        }
    }

    /**
     * Picks the throttle in shouldSkipNetworkCheck: ADMIN 1 min, RESUME 20 min, PERIODIC 45 min.
     */
    enum class CheckTrigger {
        RESUME, PERIODIC, ADMIN
    }

    companion object {
        private const val TAG = "AppUpdate"
        private const val PREFS = "app_update_prefs"
        /**
         * This base is used when KEY_UPDATE_BASE_URL is unset. updateJsonUrl removes the trailing
         * slash.
         */
        private const val UPDATE_BASE_URL = "https://updates.example/"
        /** Setting in app_update_prefs that points the app at another update server. */
        const val KEY_UPDATE_BASE_URL = "update_base_url"
        private const val KEY_LAST_CHECK_MS = "last_check_ms"
        private const val KEY_PENDING_UPDATE_JSON = "pending_update_json"
        private const val KEY_DISMISSED_CODE = "dismissed_version_code"
        private const val KEY_DISMISSED_UNTIL_MS = "dismissed_until_ms"
        private const val KEY_CACHED_APK_CODE = "cached_apk_version_code"
        private const val KEY_INSTALL_PERM_PROMPTED_MS = "install_perm_prompted_ms"
        private const val KEY_LAST_INSTALL_PROMPT_CODE = "last_install_prompt_code"
        private const val KEY_LAST_INSTALL_PROMPT_MS = "last_install_prompt_ms"
        /**
         * 86,400,000 ms, which is also the dismissal length and the permission reprompt gap.
         */
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val INSTALL_PERM_REPROMPT_MS = DAY_MS
        /**
         * 1,800,000 ms between install prompts for the same version.
         */
        private const val INSTALL_PROMPT_MIN_INTERVAL_MS = 30L * 60L * 1000L
        const val ADMIN_CHECK_INTERVAL_MS = 60_000L
        const val RESUME_CHECK_INTERVAL_MS = 20L * 60L * 1000L
        const val PERIODIC_CHECK_INTERVAL_MS = 45L * 60L * 1000L

        fun parseUpdateJson(text: String): UpdateInfo {
            val o = JSONObject(text)
            val changelog = o.optJSONArray("changelog")
            val history = o.optJSONArray("history")
            val historyList = mutableListOf<UpdateHistoryEntry>()
            if (history != null) {
                for (i in 0 until history.length()) {
                    // History entries that aren't JSON objects are skipped. A missing changelog
                    // inside an entry becomes an empty list.
                    val h = history.optJSONObject(i) ?: continue
                    historyList.add(
                        UpdateHistoryEntry(
                            h.optString("versionName", "?"),
                            h.optJSONArray("changelog").toStringList()
                        )
                    )
                }
            }
            // minSdk becomes null when it is absent or JSON null. Blank publishedAt and empty
            // sha256 also become null.
            return UpdateInfo(
                versionCode = o.getInt("versionCode"),
                versionName = o.optString("versionName", o.getInt("versionCode").toString()),
                apkUrl = o.getString("apkUrl").trim().also { url ->
                    require(url.startsWith("https://") || url.startsWith("http://")) {
                        "apkUrl peab olema HTTP(S) aadress"
                    }
                },
                sha256 = o.optString("sha256", "").trim().ifEmpty { null }.also { sum ->
                    require(sum != null || o.getString("apkUrl").trim().startsWith("https://")) {
                        "http-aadressiga APK vajab sha256 kontrollsummat"
                    }
                },
                forceUpdate = o.optBoolean("forceUpdate", false),
                minSdk = if (o.has("minSdk") && !o.isNull("minSdk")) o.getInt("minSdk") else null,
                publishedAt = o.optString("publishedAt", "").ifBlank { null },
                changelog = changelog.toStringList(),
                history = historyList
            )
        }

        /**
         * A null array gives an empty list. Entries are trimmed and blank ones dropped, and
         * non-string values are turned into text by optString.
         */
        private fun JSONArray?.toStringList(): List<String> {
            if (this == null) return emptyList()
            val out = mutableListOf<String>()
            for (i in 0 until length()) {
                optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { out.add(it) }
            }
            return out
        }

        /**
         * Mirrors parseUpdateJson. A null sha256 or publishedAt is written as "", which parsing
         * maps back to null. A null minSdk is written as JSON null, which the isNull check
         * restores.
         */
        private fun toCacheJson(info: UpdateInfo): String = JSONObject().apply {
            put("versionCode", info.versionCode)
            put("versionName", info.versionName)
            put("apkUrl", info.apkUrl)
            put("sha256", info.sha256 ?: "")
            put("forceUpdate", info.forceUpdate)
            put("minSdk", info.minSdk ?: JSONObject.NULL)
            put("publishedAt", info.publishedAt ?: "")
            put("changelog", JSONArray(info.changelog))
            put(
                "history",
                JSONArray().apply {
                    info.history.forEach { entry ->
                        put(
                            JSONObject().apply {
                                put("versionName", entry.versionName)
                                put("changelog", JSONArray(entry.changelog))
                            }
                        )
                    }
                }
            )
        }.toString()

        /**
         * Reads in 8 KiB chunks, so a large APK is never loaded into memory at once. Returns 64
         * lowercase hex characters, and callers compare them ignoring case.
         */
        private fun sha256Hex(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(8192)
                var read: Int
                while (input.read(buf).also { read = it } != -1) {
                    md.update(buf, 0, read)
                }
            }
            return md.digest().joinToString("") { b -> "%02x".format(b) }
        }
    }
}
