/*
 * Immutable profile record whose id defaults to a random UUID string.
 */
package com.alvitor.kontroll

import java.util.UUID

data class UserProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val emoji: String = "👶",
    val imageUri: String? = null,
)
