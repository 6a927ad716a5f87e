package com.alvitor.kontroll

/**
 * File-private. Declaration order puts Demo before Practice in ordinal and compareTo.
 */
private enum class LessonPhase { Demo, Practice }
