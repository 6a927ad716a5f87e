/*
 * A wrapper around the platform TextToSpeech for the drawing screen. The engine starts
 * asynchronously. A speak call before onInit is kept in pending, and onInit speaks it once the
 * language is set. After a failed start or a shutdown, every speak only reports speaking off, and
 * stop and shutdown both drop pending text.
 */
package com.alvitor.kontroll

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * The device's text-to-speech in Estonian. Speaking on and off is reported through
 * [onSpeakingChanged] from the utterance listener. Text given before the engine is ready waits
 * for it; an engine that fails to start reports speaking off.
 */
class DrawingSpeechHelper(context: Context) {
    /**
     * It is read at each utterance event, so the screen can replace it at any time.
     */
    var onSpeakingChanged: ((Boolean) -> Unit)? = null
    private var ready = false
    private var unusable = false
    private var pending: String? = null
    private val tts = TextToSpeech(context.applicationContext) { status -> onInit(status) }

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                onSpeakingChanged?.invoke(true)
            }

            override fun onDone(utteranceId: String?) {
                onSpeakingChanged?.invoke(false)
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onError(utteranceId: String?) {
                onSpeakingChanged?.invoke(false)
            }
        })
    }

    private fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            unusable = true
            pending = null
            onSpeakingChanged?.invoke(false)
            return
        }
        // The language is set before ready, so pending text is already spoken in Estonian.
        tts.language = Locale("et", "EE")
        ready = true
        pending?.let { text ->
            pending = null
            speak(text)
        }
    }

    fun speak(text: String) {
        // QUEUE_FLUSH drops anything still queued, so a new sentence cuts off the one being
        // spoken.
        when {
            unusable -> onSpeakingChanged?.invoke(false)
            // A second call before init replaces the first, so only the latest text waits.
            !ready -> pending = text
            else -> tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "toomas")
        }
    }

    fun stop() {
        pending = null
        if (ready) tts.stop()
    }

    fun shutdown() {
        pending = null
        ready = false
        // unusable makes any later speak report speaking off instead of touching the shut engine.
        unusable = true
        tts.shutdown()
    }
}
