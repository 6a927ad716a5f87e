/*
 * Runs one MediaStore query on the IO dispatcher and turns each kept row into a MediaFile. Each
 * MediaFile gets a content URI built from the row id. Rows are filtered against getHiddenImageIds
 * or by audio type flags.
 */
package com.alvitor.kontroll

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loeb meediafailid antud `uri` alt; jätab välja peidetud pildid/videod ning helide puhul
 * helinad, teavitus- ja äratushelid ning mittemuusika.
 */
internal suspend fun LauncherViewModel.queryMedia(mediaType: MediaType, uri: Uri): List<MediaFile> = withContext(Dispatchers.IO) {
    val result = mutableListOf<MediaFile>()
    // The hidden-id set is fetched once per call and used for both images and videos, while audio
    // skips the lookup.
    val hiddenIds = if (mediaType == MediaType.IMAGE || mediaType == MediaType.VIDEO) getHiddenImageIds() else emptySet()
    // Only the audio query projects the flag columns, and other types ask for id and display name
    // alone.
    val cols = when (mediaType) {
        MediaType.AUDIO -> arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_ALARM,
        )
        else -> arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
    }
    try {
        context.contentResolver.query(uri, cols, null, null, null)?.use { cursor ->
            val idIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameIdx = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            // getColumnIndex returns -1 for an absent column, so for non-audio queries these
            // indices are -1 and never read.
            val isMusicIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_MUSIC)
            val isRingtoneIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)
            val isNotificationIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)
            val isAlarmIdx = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idIdx)
                if (id in hiddenIds) continue
                if (mediaType == MediaType.AUDIO) {
                    val isRingtone = isRingtoneIdx >= 0 && cursor.getInt(isRingtoneIdx) != 0
                    val isNotification = isNotificationIdx >= 0 && cursor.getInt(isNotificationIdx) != 0
                    val isAlarm = isAlarmIdx >= 0 && cursor.getInt(isAlarmIdx) != 0
                    // A missing IS_MUSIC column counts as music, and missing ringtone,
                    // notification or alarm columns count as false, so only flags actually present
                    // drop a row. For example, IS_MUSIC=1 with IS_ALARM=1 is skipped.
                    val isMusic = isMusicIdx < 0 || cursor.getInt(isMusicIdx) != 0
                    if (isRingtone || isNotification || isAlarm || !isMusic) continue
                }
                // Rows with a null display name are skipped.
                val name = cursor.getString(nameIdx) ?: continue
                // Appends the row id to the queried collection URI, so id 42 becomes uri/42.
                val itemUri = ContentUris.withAppendedId(uri, id)
                result.add(MediaFile(id, name, itemUri, mediaType))
            }
        }
    } catch (e: Exception) {
        // Päringu vea korral tagastatakse seni kogutud failid.
    }
    result
}
