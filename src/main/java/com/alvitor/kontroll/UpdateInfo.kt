package com.alvitor.kontroll

/** One release as update.json describes it (AppUpdateChecker.parseUpdateJson). */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String?,
    val forceUpdate: Boolean,
    val minSdk: Int?,
    val publishedAt: String?,
    val changelog: List<String>,
    val history: List<UpdateHistoryEntry>,
)

/** An earlier release's changelog from update.json's history. */
data class UpdateHistoryEntry(
    val versionName: String,
    val changelog: List<String>,
)
