/*
 * Wraps a single ToneGenerator on the music stream at volume 55. Each method plays one fixed tone
 * for a set time. balloonPop instead delegates to BalloonBurstSfx.
 */
package com.alvitor.kontroll

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/** Short board feedback tones on the music stream. */
internal class DrawSfx(context: Context) {
    /**
     * If the generator cannot be created, the error is logged and the tone calls do nothing.
     */
    private val tg: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, 55)
    } catch (e: Exception) {
        Log.w("LapseKontroll", "DrawSfx: ${e.message}")
        null
    }

    fun stamp() {
        tg?.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
    }

    fun scribble() {
        // Durations throughout are milliseconds.
        tg?.startTone(ToneGenerator.TONE_CDMA_PIP, 40)
    }

    fun fill() {
        tg?.startTone(ToneGenerator.TONE_PROP_ACK, 140)
    }

    fun saveCelebrate() {
        tg?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 220)
    }

    fun balloonPop() {
        BalloonBurstSfx.play()
    }

    /**
     * Exceptions during release are ignored.
     */
    fun release() {
        try {
            tg?.release()
        } catch (_: Exception) {
        }
    }
}
