/*
 * Passes the files to the view model to get a delete action.
 */
package com.alvitor.kontroll

internal fun prepareDeleteAction(
    viewModel: LauncherViewModel,
    files: List<MediaFile>,
): GalleryDeleteAction = viewModel.prepareDelete(files)
