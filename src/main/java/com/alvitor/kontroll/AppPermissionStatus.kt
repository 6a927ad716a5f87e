/*
 * Describes one permission's id, texts, granted state and whether it is required.
 */
package com.alvitor.kontroll

data class AppPermissionStatus(
    val id: String,
    val title: String,
    val description: String,
    val granted: Boolean,
    val required: Boolean = true
)
