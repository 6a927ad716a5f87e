/*
 * Handles a tap on a grid file: in selection mode it toggles the file's id in selectedIds,
 * otherwise it opens the viewer at the file's index.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FileTapAction(
    private val checked: Boolean,
    private val file: MediaFile,
    private val index: Int,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
    private val currentPage: MutableIntState,
    private val viewing: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (selecting.value) {
            // checked is fixed when the action is built, so it must match the file's current
            // membership for the toggle to go the right way.
            selectedIds.value = if (checked) {
                selectedIds.value - file.id
            } else {
                selectedIds.value + file.id
            }
        } else {
            currentPage.intValue = index
            viewing.value = true
        }
    }
}
