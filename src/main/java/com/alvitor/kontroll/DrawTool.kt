/*
 * A closed set of four tools, so a when over DrawTool can be exhaustive.
 */
package com.alvitor.kontroll

enum class DrawTool { Brush, Eraser, Stamp, Fill }
