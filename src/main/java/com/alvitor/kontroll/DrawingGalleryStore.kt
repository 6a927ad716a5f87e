/*
 * Saves drawings as PNG files in app-private storage, one folder per profile, and reads them back
 * newest first. Saving and listing both go through directory, which cleans the profile id and
 * creates the folder. Errors give null or false instead of throwing.
 */
package com.alvitor.kontroll

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * Lokaalsed joonistuse PNG-id profiili alla.
 */
object DrawingGalleryStore {

    data class DrawingEntry(
        val file: File,
        val createdAtMs: Long,
    )

    fun directory(context: Context, profileId: String): File {
        /**
         * A blank id becomes "default", and any character other than a letter, digit, dot,
         * underscore or hyphen becomes "_", so "a/b c" gives "a_b_c".
         */
        val safe = profileId.ifBlank { "default" }.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return File(context.filesDir, "my_drawings/$safe").apply { mkdirs() }
    }

    fun savePng(context: Context, profileId: String, bitmap: Bitmap): File? {
        return try {
            val dir = directory(context, profileId)
            val name = "joonistus_${System.currentTimeMillis()}.png"
            val out = File(dir, name)
            FileOutputStream(out).use { fos ->
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    out.delete()
                    return null
                }
            }
            // A file this small has no usable image, so it is removed.
            if (out.length() < 32L) {
                out.delete()
                return null
            }
            AppLog.event("my_drawings_local_saved", "profile=$profileId bytes=${out.length()}")
            out
        } catch (e: Exception) {
            AppLog.event("my_drawings_local_fail", e.message ?: "err")
            null
        }
    }

    fun list(context: Context, profileId: String): List<DrawingEntry> {
        val dir = directory(context, profileId)
        if (!dir.isDirectory) return emptyList()
        return dir.listFiles()
            ?.filter { it.isFile && it.extension.equals("png", ignoreCase = true) && it.length() > 32L }
            ?.map { DrawingEntry(file = it, createdAtMs = it.lastModified()) }
            ?.sortedByDescending { it.createdAtMs }
            ?: emptyList()
    }

    fun loadThumbnail(file: File, maxSide: Int = 512): Bitmap? =
        try {
            // This first pass reads only the image size, without loading pixels.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, opts)
            var sample = 1
            // If the size cannot be read, the width and height are negative, so this gives 1 and
            // the sample stays at 1.
            val maxSrc = maxOf(opts.outWidth, opts.outHeight).coerceAtLeast(1)
            // The sample doubles until the longer side fits. For a 2000 px side and maxSide 512,
            // the sample goes 1, 2, then 4, giving about 500 px.
            while (maxSrc / sample > maxSide) sample *= 2
            BitmapFactory.decodeFile(
                file.absolutePath,
                BitmapFactory.Options().apply { inSampleSize = sample },
            )
        } catch (e: Exception) {
            null
        }

    fun delete(entry: DrawingEntry): Boolean =
        try {
            entry.file.delete()
        } catch (e: Exception) {
            false
        }
}
