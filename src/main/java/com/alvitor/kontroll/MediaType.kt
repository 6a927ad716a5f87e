/*
 * Lists the media kinds a MediaFile can be: image, video or audio.
 */
package com.alvitor.kontroll

enum class MediaType {
    IMAGE, VIDEO, AUDIO
}
