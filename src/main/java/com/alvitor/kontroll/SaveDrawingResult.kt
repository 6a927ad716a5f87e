/*
 * Saves a drawing bitmap by reading the template state's current value and returning whatever
 * saveDrawingBitmap reports.
 */
package com.alvitor.kontroll

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

fun saveDrawingResult(
    context: Context,
    src: Bitmap,
    profileId: String,
    template: MutableState<GuideTemplate>,
): Boolean =
    saveDrawingBitmap(context, src, template.value, profileId)
