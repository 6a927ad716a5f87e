/*
 * Holds one app's display name, package, icon, and its allowed and essential flags.
 */
package com.alvitor.kontroll

import android.graphics.drawable.Drawable

data class AppInfo(
    val name: String,
    val packageName: String,
    val icon: Drawable?,
    var isAllowed: Boolean = false,
    val isEssential: Boolean = false
)
