/*
 * Sealed set of outcomes for a gallery delete request, each case carrying the intent, sender or
 * file list the caller acts on.
 */
package com.alvitor.kontroll

import android.content.Intent
import android.content.IntentSender

sealed class GalleryDeleteAction {
    data class NeedActivity(val intent: Intent) : GalleryDeleteAction()
    data class NeedConfirmation(val intentSender: IntentSender) : GalleryDeleteAction()
    data object Deleted : GalleryDeleteAction()
    data object HiddenFromGallery : GalleryDeleteAction()
    data class NeedHide(val files: List<MediaFile>) : GalleryDeleteAction()
}
