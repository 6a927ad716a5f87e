/*
 * Enters selection mode and adds the file's id; adding an id already in the set leaves the set
 * unchanged.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.MutableState

internal class SelectFileAction(
    private val file: MediaFile,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>
) : () -> Unit {
    override fun invoke() {
        selecting.value = true
        selectedIds.value = selectedIds.value + file.id
    }
}
