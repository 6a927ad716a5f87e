/*
 * Speaks Toomas's lines after soften rewrites them, playing them through KidsNetVoice and
 * switching to DrawingSpeechHelper TTS when KidsNetVoice calls onFallbackToTts. Each start or end
 * of speech hushes SoftAmbient and goes through notifySpeaking, which sets the volatile
 * speakingNow flag and calls the onSpeakingChanged listener. waitUntilQuiet polls that flag every
 * 40 ms. shutdown releases the TTS and sets it to null, and a later fallback creates a new one.
 */
package com.alvitor.kontroll

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.delay

/** Toomase kõne: KidsNetVoice, tõrke korral DrawingSpeechHelper TTS. */
class ToomasSpeechHelper(context: Context) {
    private val appContext = context.applicationContext
    private var tts: DrawingSpeechHelper? = DrawingSpeechHelper(appContext)
    var onSpeakingChanged: ((Boolean) -> Unit)? = null
        set(value) {
            field = value
            // The wrapper also sets speakingNow, so the flag follows TTS events. It is attached
            // only to the TTS instance that exists when the listener is assigned.
            tts?.onSpeakingChanged = { on ->
                speakingNow = on
                value?.invoke(on)
            }
        }

    @Volatile private var speakingNow = false
    val isSpeaking: Boolean get() = speakingNow

    /** Ootab kuni TTS reaalselt räägib (või lühike timeout), siis vaikuseni + peatus. */
    suspend fun waitUntilQuiet(extraHoldMs: Long = 400L, timeoutMs: Long = 7_000L) {
        val start = SystemClock.elapsedRealtime()
        // Waits up to 900 ms for speech to start, then polls until speech stops or timeoutMs
        // passes, counted from the same start, so the default is 7000 ms in all.
        while (!speakingNow && SystemClock.elapsedRealtime() - start < 900L) {
            delay(40)
        }
        while (speakingNow && SystemClock.elapsedRealtime() - start < timeoutMs) {
            delay(40)
        }
        if (extraHoldMs > 0) delay(extraHoldMs)
    }

    fun speakAsToomas(text: String, includeGreeting: Boolean = false) {
        val withInvite = if (includeGreeting) invite(text) else soften(text)
        speakLesson(withInvite)
    }

    fun speakLesson(text: String) {
        speakNow(soften(text))
    }

    fun speakReact(text: String) {
        // Reactions are cut to 80 characters after softening.
        speakNow(soften(text).take(80))
    }

    fun speakLocal(text: String) = speakLesson(soften(text))

    fun speakInvite(extra: String = "") {
        speakLesson("Tule mängima!" + if (extra.isBlank()) "" else " $extra")
    }

    private fun speakNow(clean: String) {
        if (clean.isBlank()) return
        SoftAmbient.hush()
        // Stops any earlier TTS speech so that fallback audio does not overlap the new line.
        tts?.stop()
        notifySpeaking(true)
        KidsNetVoice.speak(appContext, clean, onStart = {
            SoftAmbient.hush()
            tts?.stop()
            notifySpeaking(true)
        }, onDone = {
            SoftAmbient.hush()
            notifySpeaking(false)
        }, onFallbackToTts = {
            Log.i("LapseKontroll", "EVENT voice_et_tts | ${clean.take(40)}")
            SoftAmbient.hush()
            fallbackTts().speak(clean)
        })
    }

    private fun fallbackTts(): DrawingSpeechHelper {
        var t = tts
        if (t == null) {
            t = DrawingSpeechHelper(appContext)
            tts = t
            // A helper created here is not wired through the setter, so it reports through
            // notifySpeaking directly.
            t.onSpeakingChanged = { notifySpeaking(it) }
        }
        return t
    }

    private fun invite(text: String): String {
        val clean = text.trim()
        return if (clean.startsWith("Tere", ignoreCase = true)) soften(clean)
        else soften("Tere! $clean")
    }

    /**
     * The replacements run in order on the prepared text, cutting self-introductions and turning
     * praise phrases into Tubli.
     */
    private fun soften(text: String): String =
        EstonianSpeechText.prepare(text)
            .replace("Mina olen Toomas. ", "")
            .replace("Mina olen Toomas!", "")
            .replace("Proovi uuesti. Alusta rohelisest täpist.", "Proovi uuesti! Alusta rohelisest!")
            .replace("Proovi uuesti. Tõmba aeglasemalt rohelisest punaseni.", "Peaaegu! Tõmba aeglaselt!")
            .replace("Väga hea!", "Tubli!")
            .replace("Super!", "Tubli!")
            .replace("Oi kui tore!", "Tubli!")
            .replace("Nii tore! ", "")

    fun stop() {
        KidsNetVoice.stopCurrent()
        tts?.stop()
        notifySpeaking(false)
    }

    /**
     * After this call tts is null, and fallbackTts builds a new helper if it is needed.
     */
    fun shutdown() {
        KidsNetVoice.stopCurrent()
        tts?.shutdown()
        tts = null
        notifySpeaking(false)
    }

    private fun notifySpeaking(on: Boolean) {
        speakingNow = on
        onSpeakingChanged?.invoke(on)
    }
}
