package com.alvitor.kontroll

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Laeb rakenduste kasutusraporti taustalõimel. */
internal suspend fun LauncherViewModel.appUsageReport(): List<AppUsageEntry> =
    withContext(Dispatchers.IO) { restrictionManager.getAppUsageReport() }
