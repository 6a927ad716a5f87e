/*
 * Holds one app's package, display name and usage time in milliseconds.
 */
package com.alvitor.kontroll

data class AppUsageEntry(
    val packageName: String,
    val appName: String,
    val usageMs: Long,
)
