/*
 * Synthesizes a short burst sound in memory and plays it through a static AudioTrack. play hands
 * the work to one background thread, so bursts run one after another without blocking the caller,
 * and failures are only logged.
 */
package com.alvitor.kontroll

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/** Lühike sünteesitud õhupalli lõhkemise heli, mängitakse taustalõimel. */
object BalloonBurstSfx {
    private val executor = Executors.newSingleThreadExecutor()

    fun play() {
        executor.execute {
            try {
                playBurst()
            } catch (e: Exception) {
                Log.w("LapseKontroll", "BalloonBurstSfx: ${e.message}")
            }
        }
    }

    private fun playBurst() {
        val sampleRate = 22050
        val durationMs = 95
        // 22050 * 95 / 1000 = 2094 samples, since integer division drops the fraction.
        val n = sampleRate * durationMs / 1000
        val buf = ShortArray(n)
        var phase = 0f
        for (i in 0 until n) {
            val t = i / sampleRate.toFloat()
            // The envelope decays fast: at the last sample, t is about 0.095 s and exp(-3.61) is
            // about 0.027.
            val env = exp(-t * 38.0).toFloat()
            // The pitch falls from 1100 Hz to about 1100 * exp(-2.09), roughly 136 Hz, by the end.
            val freq = exp(-t * 22.0).toFloat() * 1100f
            // The phase is summed step by step, so the wave stays continuous while the frequency
            // falls.
            phase += 2f * PI.toFloat() * freq / sampleRate
            val tone = sin(phase)
            val noise = (Random.nextFloat() * 2f - 1f) * 0.55f
            val mix = (tone * 0.4f + noise * 0.6f) * env
            // Scaled to 72% of full scale, then clamped and converted to a 16-bit sample.
            buf[i] = (mix * Short.MAX_VALUE * 0.72f).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
        }
        // A static track with n * 2 bytes holds the whole clip, at two bytes per sample.
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(n * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        try {
            track.write(buf, 0, n)
            track.play()
            // Waits 30 ms past the clip so it finishes before stop; this holds the executor
            // thread.
            Thread.sleep((durationMs + 30).toLong())
        } finally {
            // Any error from stop is swallowed so release still runs.
            try {
                track.stop()
            } catch (_: Exception) {
            }
            track.release()
        }
    }
}
