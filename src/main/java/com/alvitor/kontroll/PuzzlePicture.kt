package com.alvitor.kontroll

/**
 * The puzzle's pictures, in the order they follow one another; PlayPuzzleScreen draws each.
 */
internal enum class PuzzlePicture { Toomas, House, Night }
