/*
 * Handles a picked palette color: sets it as the brush color, turns off the rainbow brush, then
 * shows and speaks the color's name.
 */
package com.alvitor.kontroll

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ToolColorPicked(
    private val speech: ToomasSpeechHelper,
    private val color: MutableState<Color>,
    private val rainbowBrush: MutableState<Boolean>,
    private val tool: MutableState<DrawTool>,
    private val toomasLine: MutableState<String?>,
) : (Color) -> Unit {
    override fun invoke(c: Color) {
        color.value = c
        rainbowBrush.value = false
        // Fill and Stamp stay selected, and every other tool switches to Brush.
        if (tool.value != DrawTool.Fill && tool.value != DrawTool.Stamp) {
            tool.value = DrawTool.Brush
        }
        val name = paletteColorNameEt(c)
        toomasLine.value = name
        speech.speakReact(name)
    }
}
