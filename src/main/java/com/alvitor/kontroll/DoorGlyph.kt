/*
 * Lists four glyph kinds; being private, it is visible only within this file.
 */
package com.alvitor.kontroll

private enum class DoorGlyph {
    Colors,
    Shapes,
    Numbers,
    Letters,
}
