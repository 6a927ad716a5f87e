/*
 * Follows the same reload-and-check flow as runActivityDelete, but on full success it also empties
 * selectedIds and leaves selection mode; when some files remain, the selection is kept and only
 * the remaining files are passed on to the hide dialog.
 */
package com.alvitor.kontroll

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Reloads media after system removal; files that still exist go to the hide dialog. */
internal suspend fun runConfirmDelete(
    viewModel: LauncherViewModel,
    files: List<MediaFile>,
    context: Context,
    pendingFiles: MutableState<List<MediaFile>>,
    selectedIds: MutableState<Set<Long>>,
    selecting: MutableState<Boolean>,
    isDeleting: MutableState<Boolean>,
    showHideDialog: MutableState<Boolean>
) {
    delay(350)
    viewModel.loadMedia()
    delay(150)
    val stillPresent = files.filter { viewModel.isMediaStillPresent(it.uri) }
    GalleryDeleteGate.clear()
    if (stillPresent.isEmpty()) {
        Toast.makeText(
            context,
            if (files.size > 1) "Pildid kustutatud" else "Pilt kustutatud",
            Toast.LENGTH_SHORT
        ).show()
        pendingFiles.value = emptyList()
        selectedIds.value = emptySet()
        selecting.value = false
        isDeleting.value = false
    } else {
        pendingFiles.value = stillPresent
        showHideDialog.value = true
        isDeleting.value = false
    }
}
