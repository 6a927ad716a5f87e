/*
 * Models checking, downloading and installing an app update as one sealed value per step, so a
 * when over it must handle every case, and steps from Downloading on carry the UpdateInfo.
 */
package com.alvitor.kontroll

import java.io.File

sealed class AppUpdateState {
    data object Idle : AppUpdateState()
    data object Checking : AppUpdateState()
    data object UpToDate : AppUpdateState()
    data class Available(val info: UpdateInfo) : AppUpdateState()
    data class Downloading(
        val info: UpdateInfo,
        val progress: Float?,
    ) : AppUpdateState()

    data class ReadyToInstall(
        val info: UpdateInfo,
        val apkFile: File,
        val needsPermission: Boolean = false,
    ) : AppUpdateState()

    data class Installing(
        val info: UpdateInfo,
        val apkFile: File,
    ) : AppUpdateState()

    /**
     * info is optional, so an error can be reported with or without a known update.
     */
    data class Error(
        val message: String,
        val info: UpdateInfo? = null,
    ) : AppUpdateState()
}
