package com.alvitor.kontroll

import android.net.Uri

/**
 * Represents a media file from the device.
 */
data class MediaFile(
    val id: Long,
    val name: String,
    val uri: Uri,
    val mediaType: MediaType = MediaType.IMAGE,
    /** Artist name (null = none). */
    val artist: String? = null
)
