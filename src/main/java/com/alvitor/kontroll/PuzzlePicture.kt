package com.alvitor.kontroll

/**
 * Private at top level, so it is visible only within this file.
 */
private enum class PuzzlePicture { Toomas, House, Night }
