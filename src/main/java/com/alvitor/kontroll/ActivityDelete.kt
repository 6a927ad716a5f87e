/*
 * Waits, reloads media, then filters the given files down to those still present; if none are left
 * it shows a short toast and empties the pending list, otherwise the remaining files stay pending
 * and the hide dialog opens.
 */
package com.alvitor.kontroll

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun runActivityDelete(
    viewModel: LauncherViewModel,
    files: List<MediaFile>,
    context: Context,
    pendingFiles: MutableState<List<MediaFile>>,
    isDeleting: MutableState<Boolean>,
    showHideDialog: MutableState<Boolean>
) {
    delay(350)
    viewModel.loadMedia()
    delay(150)
    val stillPresent = files.filter { viewModel.isMediaStillPresent(it.uri) }
    // Cleared before branching, so it is reset on both outcomes.
    GalleryDeleteGate.clear()
    if (stillPresent.isEmpty()) {
        Toast.makeText(context, "Pilt kustutatud", Toast.LENGTH_SHORT).show()
        pendingFiles.value = emptyList()
        isDeleting.value = false
    } else {
        pendingFiles.value = stillPresent
        showHideDialog.value = true
        isDeleting.value = false
    }
}
