/*
 * Ordered setup stages, from permissions and PIN to profile creation and completion.
 */
package com.alvitor.kontroll

enum class SetupStep { PERMISSIONS, SET_PIN, CREATE_PROFILE, COMPLETED }
