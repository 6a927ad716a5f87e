/*
 * Handles a picked paper color: stores it, applies its ARGB value to the board, records a new
 * board revision, then shows and speaks the color's name.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

internal class PaperColorPicked(
    private val board: DrawingBoard,
    private val speech: ToomasSpeechHelper,
    private val paperColor: MutableState<Color>,
    private val revision: MutableIntState,
    private val canUndo: MutableState<Boolean>,
    private val toomasLine: MutableState<String?>,
) : (Color) -> Unit {
    override fun invoke(color: Color) {
        paperColor.value = color
        val argb = color.toArgb()
        board.setPaper(argb)
        // bump gets the revision and undo states and runs only after the new paper is set on the
        // board.
        board.bump(revision, canUndo)
        val paperName = paperColorNameEt(color)
        toomasLine.value = paperName
        speech.speakReact(paperName)
    }
}
